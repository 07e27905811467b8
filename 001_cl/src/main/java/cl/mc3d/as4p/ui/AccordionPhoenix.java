/*
 * Builds a Swing accordion: a row or column of sections, each a clickable header above or beside a
 * content panel, where only the selected section's panel is shown. addItem wraps each content
 * component in a padded panel and pairs it with a header. Header clicks, optional delayed hover
 * activation and setSelectedIndex all feed one selection path, which either switches panels at
 * once or runs a timer-driven slide that closes the old panel before opening the new one.
 * Orientation can be set directly or re-chosen from the component's size during doLayout, and
 * every orientation change rebuilds each section's layout. selectedIndex, the slide timer and the
 * per-item size overrides are shared state that the instant and sliding paths must both leave
 * consistent.
 */
package cl.mc3d.as4p.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;

public class AccordionPhoenix extends BodyPhoenix {

	public static final int VERTICAL = BoxLayout.Y_AXIS;
	public static final int HORIZONTAL = BoxLayout.X_AXIS;

	/**
	 * Holds the components of one section. spacer is replaced with a new strut each time the
	 * section's layout is rebuilt.
	 */
	private static class Item {
		final JPanel itemPanel;
		final HeaderButton header;
		final JPanel contentWrap;
		final JComponent content;
		Component spacer;

		Item(JPanel itemPanel, HeaderButton header, JPanel contentWrap, JComponent content) {
			this.itemPanel = itemPanel;
			this.header = header;
			this.contentWrap = contentWrap;
			this.content = content;
		}
	}

	/**
	 * Header toggle with a chevron label docked to its east side, or to its south side while its
	 * text is stacked vertically. rawTitle keeps the caller's title so it can be restored after
	 * the vertical HTML form replaces the text.
	 */
	private static class HeaderButton extends ToggleButtonPhoenix {
		final OutputLabelPhoenix chevron = new OutputLabelPhoenix("›");
		private final String rawTitle;
		private boolean verticalText = false;

		HeaderButton(String title) {
			super(title);
			this.rawTitle = title;

			setLayout(new BorderLayout(10, 0));
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);

			setFocusPainted(false);
			setBorderPainted(false);
			setContentAreaFilled(true);
			setOpaque(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			setFont(new Font("Segoe UI", Font.BOLD, 16));
			setMargin(new Insets(10, 12, 10, 12));

			chevron.setFont(new Font("Segoe UI", Font.BOLD, 20));
			chevron.setBorder(new EmptyBorder(0, 6, 0, 6));

			add(chevron, BorderLayout.EAST);
		}

		String getRawTitle() {
			return rawTitle;
		}

		/**
		 * Returns early when the mode is unchanged so the chevron is not removed and re-added on
		 * every layout rebuild. Titles that already look like HTML are shown as given, because
		 * breaking markup into one character per line would corrupt it.
		 */
		void setVerticalText(boolean vertical) {
			if (verticalText == vertical) {
				return;
			}

			this.verticalText = vertical;

			if (vertical) {
				if (isHtml(rawTitle)) {
					setText(rawTitle);
				} else {
					setText(toVerticalHtml(rawTitle));
				}

				setHorizontalAlignment(CENTER);
				setVerticalAlignment(CENTER);

				remove(chevron);
				chevron.setHorizontalAlignment(CENTER);
				chevron.setBorder(new EmptyBorder(6, 0, 6, 0));
				add(chevron, BorderLayout.SOUTH);
			} else {
				setText(rawTitle);
				setHorizontalAlignment(LEFT);
				setVerticalAlignment(CENTER);

				remove(chevron);
				chevron.setHorizontalAlignment(CENTER);
				chevron.setBorder(new EmptyBorder(0, 6, 0, 6));
				add(chevron, BorderLayout.EAST);
			}

			revalidate();
			repaint();
		}

		/**
		 * Guesses whether the title is HTML by checking the trimmed, lower-cased text for a
		 * leading html or doctype tag or for a few common tags anywhere in it. Example: " <B>Hi"
		 * lower-cases to "<b>hi" and matches "<b>". Null gives false.
		 */
		private static boolean isHtml(String text) {
			if (text == null) {
				return false;
			}

			String t = text.trim().toLowerCase();

			return t.startsWith("<html")
					|| t.startsWith("<!doctype html")
					|| t.contains("<body")
					|| t.contains("<div")
					|| t.contains("<span")
					|| t.contains("<br")
					|| t.contains("<b>")
					|| t.contains("<i>")
					|| t.contains("<font")
					|| t.contains("<table")
					|| t.contains("<img");
		}

		/**
		 * Stacks one character per line. Spaces become &nbsp; so they keep a line of their own,
		 * and markup characters are escaped. Example: "A b" becomes A<br>&nbsp;<br>b. Null or
		 * empty input gives an empty string.
		 */
		private static String toVerticalHtml(String text) {
			if (text == null || text.length() == 0) {
				return "";
			}

			StringBuilder sb = new StringBuilder();
			sb.append("<html><div style='text-align:center;'>");

			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);

				// A line break goes before every character except the first, so "ab" yields a, a
				// break, then b, with no trailing break.
				if (i > 0) {
					sb.append("<br>");
				}

				if (c == ' ') {
					sb.append("&nbsp;");
				} else {
					sb.append(escapeHtml(c));
				}
			}

			sb.append("</div></html>");

			return sb.toString();
		}

		/**
		 * Maps the five markup-sensitive characters to entities; every other character passes
		 * through unchanged.
		 */
		private static String escapeHtml(char c) {
			switch (c) {
				case '&':
					return "&amp;";
				case '<':
					return "&lt;";
				case '>':
					return "&gt;";
				case '"':
					return "&quot;";
				case '\'':
					return "&#39;";
				default:
					return String.valueOf(c);
			}
		}
	}

	private final List<Item> items = new ArrayList<>();
	/**
	 * Stays -1 only until the first item is added, because addItem then selects index 0.
	 */
	private int selectedIndex = -1;

	private int accordionOrientation = VERTICAL;
	private boolean autoDetectOrientation = false;
	private boolean autoOrder = false;
	/**
	 * Pixel margin by which one side must exceed the other before auto-order changes orientation;
	 * the setter clamps it at zero or more.
	 */
	private int autoOrderHysteresis = 40;

	private boolean autoVerticalHeaderText = true;
	/**
	 * Width in pixels used by auto-detection; the setter raises anything below 100 to 100.
	 */
	private int autoHorizontalThreshold = 420;

	private boolean activateOnHover = false;

	private boolean accordionSlideEnabled = false;
	private int accordionSlideDuration = 380;
	private int accordionSlideSteps = 24;
	/**
	 * Non-null only while a slide animation runs. The header click handler tests it to tell
	 * whether a slide is in progress.
	 */
	private Timer accordionSlideTimer = null;

	private int hoverActivationDelay = 180;
	/**
	 * Pending single-shot timer for hover activation, or null when no hover selection is waiting.
	 */
	private javax.swing.Timer hoverActivationTimer = null;

	public AccordionPhoenix() {
		applyAccordionLayout();
	}

	/**
	 * Orientation is re-evaluated before the superclass lays out children, so any layout manager
	 * swap done by setAccordionOrientation is in place for this same pass. Auto-order runs first,
	 * and auto-detection returns at once whenever auto-order is on.
	 */
	@Override
	public void doLayout() {
		autoOrderAccordionOrientation();
		autoDetectAccordionOrientation();
		super.doLayout();
	}

	/**
	 * Reapplies theme colors to every header and content wrapper. The two falcon names and le-frog
	 * then override header and wrapper colors with fixed values, using the darker or stronger
	 * header shade for the selected item. The chevron is reset to match each header's selection
	 * state.
	 */
	@Override
	public void setTheme(String theme) {
		super.setTheme(theme);

		for (int i = 0; i < items.size(); i++) {
			Item it = items.get(i);
			boolean isSel = it.header.isSelected();

			it.header.setTheme(theme);

			it.contentWrap.setBackground(getContentColor(theme));
			it.contentWrap.setForeground(getForegroundColor(theme));

			// Wrappers created by addItem are BodyPhoenix instances, so they receive the theme as
			// well.
			if (it.contentWrap instanceof BodyPhoenix) {
				((BodyPhoenix) it.contentWrap).setTheme(theme);
			}

			if ("falcon".equalsIgnoreCase(theme) || "falcon-2026".equalsIgnoreCase(theme)) {
				if (isSel) {
					it.header.setBackground(new Color(7, 39, 48));
				} else {
					it.header.setBackground(new Color(3, 20, 29));
				}

				it.header.setForeground(new Color(238, 250, 248));
				it.header.chevron.setForeground(new Color(238, 250, 248));

				it.contentWrap.setBackground(new Color(3, 18, 28));
				it.contentWrap.setForeground(new Color(235, 250, 248));
			} else if ("le-frog".equalsIgnoreCase(theme)) {
				if (isSel) {
					it.header.setBackground(new Color(28, 180, 105));
				} else {
					it.header.setBackground(new Color(46, 214, 125));
				}

				it.header.setForeground(new Color(2, 28, 22));
				it.header.chevron.setForeground(new Color(2, 28, 22));

				it.contentWrap.setBackground(new Color(6, 45, 38));
				it.contentWrap.setForeground(new Color(220, 250, 235));
			}

			if (isSel) {
				it.header.chevron.setText("⌄");
			} else {
				it.header.chevron.setText("›");
			}
		}

		revalidate();
		repaint();
	}

	/**
	 * Matches theme names case-insensitively; null or unknown names fall back to light gray.
	 */
	private Color getContentColor(String theme) {
		if (theme == null) {
			return Color.LIGHT_GRAY;
		}

		switch (theme.toLowerCase()) {
			case "eggplant":
				return new Color(202, 192, 224);

			case "le-frog":
				return new Color(6, 45, 38);

			case "bluesky":
				return new Color(185, 215, 245);

			case "humanity":
				return new Color(245, 235, 220);

			case "midnight":
				return new Color(45, 45, 55);

			case "redmond":
				return new Color(220, 235, 250);

			case "falcon":
			case "falcon-2026":
				return new Color(3, 18, 28);

			default:
				return Color.LIGHT_GRAY;
		}
	}

	/**
	 * Same matching as getContentColor; null or unknown names give black.
	 */
	private Color getForegroundColor(String theme) {
		if (theme == null) {
			return Color.BLACK;
		}

		switch (theme.toLowerCase()) {
			case "eggplant":
				return new Color(85, 70, 115);

			case "le-frog":
				return new Color(220, 250, 235);

			case "bluesky":
				return new Color(40, 50, 70);

			case "humanity":
				return new Color(85, 65, 50);

			case "midnight":
				return new Color(210, 210, 210);

			case "redmond":
				return new Color(20, 90, 140);

			case "falcon":
			case "falcon-2026":
				return new Color(235, 250, 248);

			default:
				return Color.BLACK;
		}
	}

	/**
	 * Appends a section. Its position in the list is captured in idx for the listeners, and
	 * because items are only ever appended, that index keeps pointing at this section.
	 */
	public void addItem(String title, JComponent content) {
		final int idx = items.size();

		HeaderButton header = new HeaderButton(title);

		header.setTheme(getTheme());

		// Recomputes header colors on every model change (rollover, press, selection) for the
		// falcon and le-frog themes, adding a hover shade that setTheme does not apply. Other
		// themes keep whatever the header's own theme set.
		header.getModel().addChangeListener((ChangeEvent e) -> {
			ButtonModel m = header.getModel();
			boolean hover = m.isRollover();
			boolean selected = header.isSelected();
			String theme = getTheme();

			if (theme != null && ("falcon".equalsIgnoreCase(theme) || "falcon-2026".equalsIgnoreCase(theme))) {
				if (selected) {
					header.setBackground(new Color(7, 39, 48));
				} else if (hover) {
					header.setBackground(new Color(10, 52, 62));
				} else {
					header.setBackground(new Color(3, 20, 29));
				}

				header.setForeground(new Color(238, 250, 248));
				header.chevron.setForeground(new Color(238, 250, 248));
			} else if (theme != null && "le-frog".equalsIgnoreCase(theme)) {
				if (selected) {
					header.setBackground(new Color(28, 180, 105));
				} else if (hover) {
					header.setBackground(new Color(72, 235, 145));
				} else {
					header.setBackground(new Color(46, 214, 125));
				}

				header.setForeground(new Color(2, 28, 22));
				header.chevron.setForeground(new Color(2, 28, 22));
			}
		});

		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (activateOnHover) {
					requestHoverSelection(idx);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				cancelHoverSelection();
			}
		});

		// Clicking the open header while no slide runs forces it back to selected and re-themes
		// it, so the open panel stays open. During a slide, or for any other header, the click
		// goes through setSelectedIndex.
		header.addActionListener((e) -> {
			cancelHoverSelection();

			if (selectedIndex == idx && accordionSlideTimer == null) {
				header.setSelected(true);
				setTheme(getTheme());
				return;
			}

			setSelectedIndex(idx);
		});

		// The wrapper adds 12 pixels of padding on each side and starts hidden; selection code is
		// what makes it visible.
		BodyPhoenix wrap = new BodyPhoenix(new BorderLayout());
		wrap.setTheme(getTheme());
		wrap.setBorder(new EmptyBorder(12, 12, 12, 12));
		wrap.add(content, BorderLayout.CENTER);
		wrap.setVisible(false);

		JPanel itemPanel = new JPanel();
		itemPanel.setOpaque(false);

		Item item = new Item(itemPanel, header, wrap, content);
		// Builds the section's internal layout for the current orientation before it is added to
		// the accordion.
		applyItemLayout(item);

		add(itemPanel);
		items.add(item);

		setTheme(getTheme());

		// The first item added becomes selected. Later additions keep the current selection and
		// only refresh the layout.
		if (selectedIndex < 0) {
			setSelectedIndex(0);
		} else {
			revalidate();
			repaint();
		}
	}

	/**
	 * Values other than the two constants fall back to VERTICAL. Any running slide is stopped
	 * first, and the fixed sizes it left on wrappers are cleared so a pinned height or width does
	 * not carry into the other axis. The current selection is then reapplied instantly.
	 */
	public void setAccordionOrientation(int orientation) {
		if (orientation != VERTICAL && orientation != HORIZONTAL) {
			orientation = VERTICAL;
		}

		if (accordionOrientation == orientation) {
			return;
		}

		stopAccordionSlideTimer();

		accordionOrientation = orientation;
		applyAccordionLayout();

		for (Item item : items) {
			resetContentWrapSize(item.contentWrap);
			applyItemLayout(item);
		}

		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			applySelectedIndexInstant(selectedIndex);
		}

		revalidate();
		repaint();
	}

	public int getAccordionOrientation() {
		return accordionOrientation;
	}

	public boolean isHorizontalAccordion() {
		return accordionOrientation == HORIZONTAL;
	}

	public boolean isVerticalAccordion() {
		return accordionOrientation == VERTICAL;
	}

	public void setAutoDetectOrientation(boolean autoDetectOrientation) {
		this.autoDetectOrientation = autoDetectOrientation;
		autoDetectAccordionOrientation();
	}

	public boolean isAutoDetectOrientation() {
		return autoDetectOrientation;
	}

	/**
	 * Turning auto-order on clears auto-detection, because the two modes would compete. Turning it
	 * off does not restore auto-detection.
	 */
	public void setAutoOrder(boolean autoOrder) {
		this.autoOrder = autoOrder;

		if (autoOrder) {
			autoDetectOrientation = false;
		}

		autoOrderAccordionOrientation();
		revalidate();
		repaint();
	}

	public boolean isAutoOrder() {
		return autoOrder;
	}

	public void setAutoOrderHysteresis(int autoOrderHysteresis) {
		if (autoOrderHysteresis < 0) {
			autoOrderHysteresis = 0;
		}

		this.autoOrderHysteresis = autoOrderHysteresis;
		autoOrderAccordionOrientation();
	}

	public int getAutoOrderHysteresis() {
		return autoOrderHysteresis;
	}

	public void setAutoVerticalHeaderText(boolean autoVerticalHeaderText) {
		this.autoVerticalHeaderText = autoVerticalHeaderText;

		for (Item item : items) {
			applyItemLayout(item);
		}

		revalidate();
		repaint();
	}

	public boolean isAutoVerticalHeaderText() {
		return autoVerticalHeaderText;
	}

	public void setAutoHorizontalThreshold(int autoHorizontalThreshold) {
		if (autoHorizontalThreshold < 100) {
			autoHorizontalThreshold = 100;
		}

		this.autoHorizontalThreshold = autoHorizontalThreshold;
		autoDetectAccordionOrientation();
	}

	public int getAutoHorizontalThreshold() {
		return autoHorizontalThreshold;
	}

	/**
	 * Uses this component's size, falling back to the parent's size when this component has not
	 * been sized yet, and does nothing while no positive size is known. Example with hysteresis
	 * 40: 800x600 switches to HORIZONTAL because 800 > 640; 620x600 matches neither test and keeps
	 * the current orientation.
	 */
	private void autoOrderAccordionOrientation() {
		if (!autoOrder) {
			return;
		}

		int w = getWidth();
		int h = getHeight();

		if (w <= 0 || h <= 0) {
			Dimension size = getSize();

			if (size != null) {
				w = size.width;
				h = size.height;
			}
		}

		if ((w <= 0 || h <= 0) && getParent() != null) {
			w = getParent().getWidth();
			h = getParent().getHeight();
		}

		if (w <= 0 || h <= 0) {
			return;
		}

		int newOrientation = accordionOrientation;

		// Only switch once one side exceeds the other by the hysteresis margin
		if (h > w + autoOrderHysteresis) {
			newOrientation = VERTICAL;
		} else if (w > h + autoOrderHysteresis) {
			newOrientation = HORIZONTAL;
		}

		if (newOrientation != accordionOrientation) {
			setAccordionOrientation(newOrientation);
		}
	}

	/**
	 * Picks VERTICAL when the width is above the threshold and at least the height, and HORIZONTAL
	 * otherwise. With the default threshold of 420, a 500x300 area gives VERTICAL and a 400x300
	 * area gives HORIZONTAL. Nothing happens while no positive size is known.
	 */
	private void autoDetectAccordionOrientation() {
		if (autoOrder || !autoDetectOrientation) {
			return;
		}

		int w = getWidth();
		int h = getHeight();

		if (w <= 0 || h <= 0) {
			return;
		}

		int newOrientation;

		if (w > autoHorizontalThreshold && w >= h) {
			newOrientation = VERTICAL;
		} else {
			newOrientation = HORIZONTAL;
		}

		if (newOrientation != accordionOrientation) {
			setAccordionOrientation(newOrientation);
		}
	}

	private void applyAccordionLayout() {
		if (accordionOrientation == HORIZONTAL) {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		} else {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}
	}

	/**
	 * Rebuilds the section from scratch: it removes all children and then adds the header, the
	 * wrapper and a fresh 10-pixel strut. Zero alignment on both axes makes BoxLayout line the
	 * parts up at their left and top edges. In horizontal mode the header is a narrow column,
	 * preferred 56 pixels wide and at most 72. In vertical mode its size hints are cleared so it
	 * uses its natural size, capped at 56 pixels tall.
	 */
	private void applyItemLayout(Item item) {
		item.itemPanel.removeAll();

		if (accordionOrientation == HORIZONTAL) {
			item.itemPanel.setLayout(new BoxLayout(item.itemPanel, BoxLayout.X_AXIS));

			item.header.setVerticalText(autoVerticalHeaderText);

			item.itemPanel.setAlignmentY(0f);
			item.header.setAlignmentY(0f);
			item.contentWrap.setAlignmentY(0f);

			item.itemPanel.setAlignmentX(0f);
			item.header.setAlignmentX(0f);
			item.contentWrap.setAlignmentX(0f);

			item.header.setPreferredSize(new Dimension(56, 220));
			item.header.setMinimumSize(new Dimension(56, 120));
			item.header.setMaximumSize(new Dimension(72, Integer.MAX_VALUE));

			item.contentWrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

			item.itemPanel.add(item.header);
			item.itemPanel.add(item.contentWrap);

			item.spacer = Box.createHorizontalStrut(10);
			item.itemPanel.add(item.spacer);
		} else {
			item.itemPanel.setLayout(new BoxLayout(item.itemPanel, BoxLayout.Y_AXIS));

			item.header.setVerticalText(false);

			item.itemPanel.setAlignmentX(0f);
			item.header.setAlignmentX(0f);
			item.contentWrap.setAlignmentX(0f);

			item.itemPanel.setAlignmentY(0f);
			item.header.setAlignmentY(0f);
			item.contentWrap.setAlignmentY(0f);

			item.header.setPreferredSize(null);
			item.header.setMinimumSize(null);
			item.header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));

			item.contentWrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

			item.itemPanel.add(item.header);
			item.itemPanel.add(item.contentWrap);

			item.spacer = Box.createVerticalStrut(10);
			item.itemPanel.add(item.spacer);
		}

		item.itemPanel.revalidate();
		item.itemPanel.repaint();
	}

	public void setActivateOnHover(boolean activateOnHover) {
		this.activateOnHover = activateOnHover;

		if (!activateOnHover) {
			cancelHoverSelection();
		}
	}

	public boolean isActivateOnHover() {
		return activateOnHover;
	}

	/**
	 * When a slide is cut short, the section whose header is already marked selected is snapped
	 * open. prepareHeaderStates marks the target at the start of a slide, so this applies the
	 * target selection, not the old one.
	 */
	public void setAccordionSlideEnabled(boolean enabled) {
		this.accordionSlideEnabled = enabled;

		if (!enabled) {
			if (accordionSlideTimer != null) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).header.isSelected()) {
						applySelectedIndexInstant(i);
					}
				}
			}

			stopAccordionSlideTimer();
			resetAllContentWrapSizes();
		}
	}

	public boolean isAccordionSlideEnabled() {
		return accordionSlideEnabled;
	}

	public void setAccordionSlideDuration(int durationMillis) {
		if (durationMillis < 0) {
			durationMillis = 0;
		}

		this.accordionSlideDuration = durationMillis;
	}

	public int getAccordionSlideDuration() {
		return accordionSlideDuration;
	}

	public void setAccordionSlideSteps(int steps) {
		if (steps < 1) {
			steps = 1;
		}

		this.accordionSlideSteps = steps;
	}

	public int getAccordionSlideSteps() {
		return accordionSlideSteps;
	}

	public void setHoverActivationDelay(int delayMillis) {
		if (delayMillis < 0) {
			delayMillis = 0;
		}

		this.hoverActivationDelay = delayMillis;
	}

	public int getHoverActivationDelay() {
		return hoverActivationDelay;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Indexes outside the list are ignored. Re-selecting the current index reapplies it instantly,
	 * which also cancels a running slide. A slide runs only when sliding is enabled, the duration
	 * is positive and there is more than one step.
	 */
	public void setSelectedIndex(int idx) {
		if (idx < 0 || idx >= items.size()) {
			return;
		}

		if (idx == selectedIndex) {
			applySelectedIndexInstant(idx);
			return;
		}

		if (accordionSlideEnabled && accordionSlideDuration > 0 && accordionSlideSteps > 1) {
			applySelectedIndexSlide(idx);
		} else {
			applySelectedIndexInstant(idx);
		}
	}

	/**
	 * Only the most recently hovered header can win: any earlier pending timer is cancelled first.
	 * Leaving the header or clicking any header also cancels it. A delay of zero selects at once.
	 */
	private void requestHoverSelection(final int idx) {
		if (idx < 0 || idx >= items.size()) {
			return;
		}

		if (idx == selectedIndex) {
			return;
		}

		cancelHoverSelection();

		if (hoverActivationDelay <= 0) {
			setSelectedIndex(idx);
			return;
		}

		hoverActivationTimer = new javax.swing.Timer(hoverActivationDelay, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setSelectedIndex(idx);
			}
		});

		hoverActivationTimer.setRepeats(false);
		hoverActivationTimer.start();
	}

	private void cancelHoverSelection() {
		if (hoverActivationTimer != null) {
			hoverActivationTimer.stop();
			hoverActivationTimer = null;
		}
	}

	/**
	 * Stops any slide, clears the fixed sizes slides leave on wrappers and shows only the selected
	 * section's wrapper.
	 */
	private void applySelectedIndexInstant(int idx) {
		stopAccordionSlideTimer();

		selectedIndex = idx;

		for (int i = 0; i < items.size(); i++) {
			Item it = items.get(i);
			boolean isSel = (i == selectedIndex);

			resetContentWrapSize(it.contentWrap);

			it.header.setSelected(isSel);
			it.contentWrap.setVisible(isSel);

			if (isSel) {
				it.header.chevron.setText("⌄");
			} else {
				it.header.chevron.setText("›");
			}
		}

		setTheme(getTheme());
		revalidate();
		repaint();
	}

	/**
	 * With no valid previous selection the new section simply slides open. Otherwise selectedIndex
	 * keeps the old value until the close finishes, and only then does the open start.
	 */
	private void applySelectedIndexSlide(final int newIndex) {
		stopAccordionSlideTimer();

		final int oldIndex = selectedIndex;

		if (oldIndex < 0 || oldIndex >= items.size()) {
			selectedIndex = newIndex;
			final Item next = items.get(newIndex);

			prepareHeaderStates(newIndex);

			slideOpen(next, new Runnable() {
				@Override
				public void run() {
					selectedIndex = newIndex;
					setTheme(getTheme());
				}
			});

			return;
		}

		final Item oldItem = items.get(oldIndex);
		final Item newItem = items.get(newIndex);

		prepareHeaderStates(newIndex);

		// Close the current item first, then open the new one
		slideClose(oldItem, new Runnable() {
			@Override
			public void run() {
				selectedIndex = newIndex;

				slideOpen(newItem, new Runnable() {
					@Override
					public void run() {
						setTheme(getTheme());
					}
				});
			}
		});
	}

	/**
	 * Headers and chevrons switch to the target selection at once, while the wrappers are still
	 * animating.
	 */
	private void prepareHeaderStates(int newIndex) {
		for (int i = 0; i < items.size(); i++) {
			Item it = items.get(i);
			boolean isSel = (i == newIndex);

			it.header.setSelected(isSel);

			if (isSel) {
				it.header.chevron.setText("⌄");
			} else {
				it.header.chevron.setText("›");
			}
		}

		setTheme(getTheme());
	}

	/**
	 * Grows the wrapper from zero to the content's preferred size plus the wrapper's insets. When
	 * the slide ends, the fixed size is cleared so the wrapper returns to normal layout sizing
	 * before the callback runs.
	 */
	private void slideOpen(final Item item, final Runnable after) {
		if (accordionOrientation == HORIZONTAL) {
			final int targetWidth = getExpandedContentWidth(item);

			item.contentWrap.setVisible(true);
			setContentWrapWidth(item.contentWrap, 0);

			animateContentWidth(item.contentWrap, 0, targetWidth, new Runnable() {
				@Override
				public void run() {
					resetContentWrapSize(item.contentWrap);
					item.contentWrap.setVisible(true);

					revalidate();
					repaint();

					if (after != null) {
						after.run();
					}
				}
			});
		} else {
			final int targetHeight = getExpandedContentHeight(item);

			item.contentWrap.setVisible(true);
			setContentWrapHeight(item.contentWrap, 0);

			animateContentHeight(item.contentWrap, 0, targetHeight, new Runnable() {
				@Override
				public void run() {
					resetContentWrapSize(item.contentWrap);
					item.contentWrap.setVisible(true);

					revalidate();
					repaint();

					if (after != null) {
						after.run();
					}
				}
			});
		}
	}

	/**
	 * Starts from whichever is larger, the wrapper's current size or its full content size, so the
	 * shrink never begins below the content. The wrapper is hidden and its fixed size cleared
	 * before the callback runs.
	 */
	private void slideClose(final Item item, final Runnable after) {
		if (accordionOrientation == HORIZONTAL) {
			final int startWidth = Math.max(item.contentWrap.getWidth(), getExpandedContentWidth(item));

			item.contentWrap.setVisible(true);
			setContentWrapWidth(item.contentWrap, startWidth);

			animateContentWidth(item.contentWrap, startWidth, 0, new Runnable() {
				@Override
				public void run() {
					item.contentWrap.setVisible(false);
					resetContentWrapSize(item.contentWrap);

					revalidate();
					repaint();

					if (after != null) {
						after.run();
					}
				}
			});
		} else {
			final int startHeight = Math.max(item.contentWrap.getHeight(), getExpandedContentHeight(item));

			item.contentWrap.setVisible(true);
			setContentWrapHeight(item.contentWrap, startHeight);

			animateContentHeight(item.contentWrap, startHeight, 0, new Runnable() {
				@Override
				public void run() {
					item.contentWrap.setVisible(false);
					resetContentWrapSize(item.contentWrap);

					revalidate();
					repaint();

					if (after != null) {
						after.run();
					}
				}
			});
		}
	}

	/**
	 * A distance of one pixel or less snaps to the target and runs the callback immediately, on
	 * the caller's call stack. Otherwise a timer runs at least 2 steps with a delay of at least 1
	 * ms. Example: duration 380 and 24 steps give a 15 ms delay. Halfway, progress 0.5 eases to 1
	 * - 0.5^3 = 0.875, so an opening from 0 to 200 is at 175.
	 */
	private void animateContentHeight(final JComponent comp, final int from, final int to, final Runnable after) {
		stopAccordionSlideTimer();

		final int distance = to - from;

		if (Math.abs(distance) <= 1) {
			setContentWrapHeight(comp, to);

			if (after != null) {
				after.run();
			}

			return;
		}

		final int steps = Math.max(2, accordionSlideSteps);
		final int delay = Math.max(1, accordionSlideDuration / steps);

		accordionSlideTimer = new Timer(delay, null);

		accordionSlideTimer.addActionListener(new ActionListener() {
			private int step = 0;

			@Override
			public void actionPerformed(ActionEvent e) {
				step++;

				double progress = (double) step / (double) steps;

				if (progress > 1.0) {
					progress = 1.0;
				}

				// Cubic ease-out
				double eased = 1.0 - Math.pow(1.0 - progress, 3.0);
				int nextHeight = from + (int) Math.round(distance * eased);

				setContentWrapHeight(comp, nextHeight);

				// The timer is stopped and the exact target is set before the callback runs, so
				// rounding leaves no gap and a callback that starts the next slide gets its own
				// timer.
				if (step >= steps) {
					stopAccordionSlideTimer();
					setContentWrapHeight(comp, to);

					if (after != null) {
						after.run();
					}
				}
			}
		});

		accordionSlideTimer.start();
	}

	/**
	 * Same stepping and easing as animateContentHeight, applied to the width.
	 */
	private void animateContentWidth(final JComponent comp, final int from, final int to, final Runnable after) {
		stopAccordionSlideTimer();

		final int distance = to - from;

		if (Math.abs(distance) <= 1) {
			setContentWrapWidth(comp, to);

			if (after != null) {
				after.run();
			}

			return;
		}

		final int steps = Math.max(2, accordionSlideSteps);
		final int delay = Math.max(1, accordionSlideDuration / steps);

		accordionSlideTimer = new Timer(delay, null);

		accordionSlideTimer.addActionListener(new ActionListener() {
			private int step = 0;

			@Override
			public void actionPerformed(ActionEvent e) {
				step++;

				double progress = (double) step / (double) steps;

				if (progress > 1.0) {
					progress = 1.0;
				}

				// Cubic ease-out
				double eased = 1.0 - Math.pow(1.0 - progress, 3.0);
				int nextWidth = from + (int) Math.round(distance * eased);

				setContentWrapWidth(comp, nextWidth);

				if (step >= steps) {
					stopAccordionSlideTimer();
					setContentWrapWidth(comp, to);

					if (after != null) {
						after.run();
					}
				}
			}
		});

		accordionSlideTimer.start();
	}

	/**
	 * Keeps the current preferred width but pins minimum, preferred and maximum height, so
	 * BoxLayout cannot stretch or shrink the wrapper during the frame. Negative heights are
	 * treated as zero.
	 */
	private void setContentWrapHeight(JComponent comp, int height) {
		if (height < 0) {
			height = 0;
		}

		Dimension pref = comp.getPreferredSize();
		comp.setPreferredSize(new Dimension(pref.width, height));
		comp.setMinimumSize(new Dimension(0, height));
		comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));

		comp.revalidate();

		if (comp.getParent() != null) {
			comp.getParent().revalidate();
			comp.getParent().repaint();
		}

		revalidate();
		repaint();
	}

	/**
	 * Pins the width on all three size hints while keeping a preferred height of at least 1.
	 * Negative widths are treated as zero.
	 */
	private void setContentWrapWidth(JComponent comp, int width) {
		if (width < 0) {
			width = 0;
		}

		Dimension pref = comp.getPreferredSize();
		int height = pref.height;

		if (height <= 0) {
			height = 1;
		}

		comp.setPreferredSize(new Dimension(width, height));
		comp.setMinimumSize(new Dimension(width, 0));
		comp.setMaximumSize(new Dimension(width, Integer.MAX_VALUE));

		comp.revalidate();

		if (comp.getParent() != null) {
			comp.getParent().revalidate();
			comp.getParent().repaint();
		}

		revalidate();
		repaint();
	}

	/**
	 * Null preferred and minimum sizes let the wrapper compute them from its layout again, and an
	 * unbounded maximum lets BoxLayout stretch it.
	 */
	private void resetContentWrapSize(JComponent comp) {
		comp.setPreferredSize(null);
		comp.setMinimumSize(null);
		comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		comp.revalidate();
	}

	private void resetAllContentWrapSizes() {
		for (Item item : items) {
			resetContentWrapSize(item.contentWrap);
		}

		revalidate();
		repaint();
	}

	/**
	 * Example: content preferring 200 pixels of height, with the 12-pixel padding set in addItem,
	 * gives 224. A total of zero or less becomes 1.
	 */
	private int getExpandedContentHeight(Item item) {
		Insets insets = item.contentWrap.getInsets();
		Dimension contentSize = item.content.getPreferredSize();
		int h = contentSize.height;

		if (insets != null) {
			h += insets.top + insets.bottom;
		}

		if (h <= 0) {
			h = 1;
		}

		return h;
	}

	private int getExpandedContentWidth(Item item) {
		Insets insets = item.contentWrap.getInsets();
		Dimension contentSize = item.content.getPreferredSize();
		int w = contentSize.width;

		if (insets != null) {
			w += insets.left + insets.right;
		}

		if (w <= 0) {
			w = 1;
		}

		return w;
	}

	private void stopAccordionSlideTimer() {
		if (accordionSlideTimer != null) {
			accordionSlideTimer.stop();
			accordionSlideTimer = null;
		}
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * An index outside the list makes List.get throw IndexOutOfBoundsException; getItemAt behaves
	 * the same way.
	 */
	public String getItemTitleAt(int index) {
		return items.get(index).header.getRawTitle();
	}

	/**
	 * Returns the raw titles in order as a read-only snapshot, so later additions do not show up
	 * in it.
	 */
	public List<String> getItemTitles() {
		List<String> out = new ArrayList<>(items.size());

		for (Item it : items) {
			out.add(it.header.getRawTitle());
		}

		return Collections.unmodifiableList(out);
	}

	/**
	 * Returns the caller's content component, not the padded wrapper around it.
	 */
	public JComponent getItemAt(int index) {
		return items.get(index).content;
	}
}
