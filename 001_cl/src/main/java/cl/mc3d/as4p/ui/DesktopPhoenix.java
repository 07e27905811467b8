package cl.mc3d.as4p.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.UIManager;

public class DesktopPhoenix extends JDesktopPane{

	private ImageIcon cache;
	private Color bgColor;
	@SuppressWarnings("unused")
	private BufferedImage img = null;
	private String url = null;
	private String theme = null;
	private boolean header = false;

	private String copyrightText = null;
	private boolean showCopyright = true;
	private Color copyrightColor = new Color(230, 245, 245, 220);
	private Font copyrightFont = new Font("Segoe UI", Font.PLAIN, 13);
	private int copyrightBottomMargin = 86;
	private String copyrightPosition = "left";
	private int copyrightSideMargin = 34;
	private boolean copyrightBackgroundVisible = true;
	private Color copyrightBackgroundColor = new Color(0, 20, 28);
	private Color copyrightBorderColor = new Color(80, 240, 180);

	// Left informational OutputText area.
	private OutputLabelPhoenix leftHtmlTextComponent = null;
	private String leftHtmlText = null;
	private boolean showLeftHtml = false;
	private int leftHtmlX = 90;
	private int leftHtmlY = 150;
	private int leftHtmlWidth = 520;
	private int leftHtmlHeight = 440;

	public DesktopPhoenix(){
		super();
		setFocusable(false);
		initDesktopExtras();
	}
	/**
	 * Loads the background image from the given URL string. If the URL is malformed, the exception
	 * is logged and cache stays null, so only the theme gradient and overlays are painted.
	 */
	public DesktopPhoenix(String url){
		super();
		this.url = url;
		setFocusable(false);
		bgColor = UIManager.getDefaults().getColor("Desktop");
		if (url != null){
			try {
				cache = new ImageIcon(new URL(url));
			}
			catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Desktop, " + e.toString());			
			}
		}
		initDesktopExtras();
	}

	/**
	 * JDesktopPane has no layout manager to position the HTML label, so the label's bounds are
	 * re-applied whenever the pane is resized or shown.
	 */
	private void initDesktopExtras(){
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				layoutLeftHtmlText();
			}
			@Override
			public void componentShown(ComponentEvent e) {
				layoutLeftHtmlText();
			}
		});
	}

	public String getTheme() {
		return theme;
	}
	/**
	 * The HTML label always gets the theme with header false, so it never takes the bold header
	 * font. Any failure inside the label is swallowed so the desktop still repaints.
	 */
	public void setTheme(String theme, boolean header) {
		this.theme = theme;
		this.header = header;
		if (leftHtmlTextComponent != null){
			try{ leftHtmlTextComponent.setTheme(theme, false); }catch(Throwable ignoreLeftText){}
		}
		repaint();
	}
	public boolean isHeader() {
		return header;
	}
	/**
	 * A null url clears the image. If a non-null url fails to parse, the exception is logged and
	 * cache keeps whatever image it held before.
	 */
	public void setBackgroundImage(String url){
		this.url = url;
		if (url != null){
			try {
				cache = new ImageIcon(new URL(url));				
			}
			catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Desktop, " + e.toString());			
			}			
		} else {
			cache = null;
		}
		repaint();
	}
	public String getBackgroundImageUrl(){
		return url;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public void setCopyrightText(String copyrightText) {
		this.copyrightText = copyrightText;
		repaint();
	}

	public boolean isShowCopyright() {
		return showCopyright;
	}

	public void setShowCopyright(boolean showCopyright) {
		this.showCopyright = showCopyright;
		repaint();
	}

	public Color getCopyrightColor() {
		return copyrightColor;
	}

	public void setCopyrightColor(Color copyrightColor) {
		this.copyrightColor = copyrightColor;
		repaint();
	}

	public Font getCopyrightFont() {
		return copyrightFont;
	}

	public void setCopyrightFont(Font copyrightFont) {
		this.copyrightFont = copyrightFont;
		repaint();
	}

	public int getCopyrightBottomMargin() {
		return copyrightBottomMargin;
	}

	public void setCopyrightBottomMargin(int copyrightBottomMargin) {
		this.copyrightBottomMargin = copyrightBottomMargin;
		repaint();
	}

	public String getCopyrightPosition() {
		return copyrightPosition;
	}

	/**
	 * Null resets to "left". Other values are lower-cased and trimmed. paintCopyright treats
	 * anything other than "center" or "right" as left, so a value such as "Right " becomes
	 * "right", while "top" falls back to left.
	 */
	public void setCopyrightPosition(String copyrightPosition) {
		if (copyrightPosition == null){
			this.copyrightPosition = "left";
		} else {
			this.copyrightPosition = copyrightPosition.toLowerCase().trim();
		}
		repaint();
	}

	public int getCopyrightSideMargin() {
		return copyrightSideMargin;
	}

	public void setCopyrightSideMargin(int copyrightSideMargin) {
		this.copyrightSideMargin = copyrightSideMargin;
		repaint();
	}

	public boolean isCopyrightBackgroundVisible() {
		return copyrightBackgroundVisible;
	}

	public void setCopyrightBackgroundVisible(boolean copyrightBackgroundVisible) {
		this.copyrightBackgroundVisible = copyrightBackgroundVisible;
		repaint();
	}

	public Color getCopyrightBackgroundColor() {
		return copyrightBackgroundColor;
	}

	public void setCopyrightBackgroundColor(Color copyrightBackgroundColor) {
		this.copyrightBackgroundColor = copyrightBackgroundColor;
		repaint();
	}

	public Color getCopyrightBorderColor() {
		return copyrightBorderColor;
	}

	public void setCopyrightBorderColor(Color copyrightBorderColor) {
		this.copyrightBorderColor = copyrightBorderColor;
		repaint();
	}

	public String getLeftHtmlText() {
		return leftHtmlText;
	}

	/**
	 * Creates the label on the first call and adds it to the frame content layer. Visibility
	 * follows the text: null, empty or whitespace-only html hides the label. If setText throws,
	 * the error is logged, but visibility and layout are still updated.
	 */
	public void setLeftHtmlText(String html){
		leftHtmlText = html;
		if (leftHtmlTextComponent == null){
			leftHtmlTextComponent = new OutputLabelPhoenix();
			leftHtmlTextComponent.setOpaque(false);
			try{ leftHtmlTextComponent.setTheme(theme, false); }catch(Throwable ignoreTheme){}
			add(leftHtmlTextComponent, JLayeredPane.FRAME_CONTENT_LAYER);
		}
		try{
			leftHtmlTextComponent.setText(html);
		}catch(Throwable t){
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Desktop OutputText, " + t.toString());
		}
		showLeftHtml = (html != null && html.trim().length() > 0);
		leftHtmlTextComponent.setVisible(showLeftHtml);
		layoutLeftHtmlText();
		repaint();
	}

	public boolean isShowLeftHtml() {
		return showLeftHtml;
	}

	/**
	 * Only toggles an existing label and never creates one. It can therefore make the label
	 * visible even when its text is blank.
	 */
	public void setShowLeftHtml(boolean showLeftHtml){
		this.showLeftHtml = showLeftHtml;
		if (leftHtmlTextComponent != null){
			leftHtmlTextComponent.setVisible(showLeftHtml);
		}
		repaint();
	}

	public void setLeftHtmlBounds(int x, int y, int width, int height){
		leftHtmlX = x;
		leftHtmlY = y;
		leftHtmlWidth = width;
		leftHtmlHeight = height;
		layoutLeftHtmlText();
		repaint();
	}

	public int getLeftHtmlX() {
		return leftHtmlX;
	}

	public void setLeftHtmlX(int leftHtmlX){
		this.leftHtmlX = leftHtmlX;
		layoutLeftHtmlText();
		repaint();
	}

	public int getLeftHtmlY() {
		return leftHtmlY;
	}

	public void setLeftHtmlY(int leftHtmlY){
		this.leftHtmlY = leftHtmlY;
		layoutLeftHtmlText();
		repaint();
	}

	public int getLeftHtmlWidth() {
		return leftHtmlWidth;
	}

	public void setLeftHtmlWidth(int leftHtmlWidth){
		this.leftHtmlWidth = leftHtmlWidth;
		layoutLeftHtmlText();
		repaint();
	}

	public int getLeftHtmlHeight() {
		return leftHtmlHeight;
	}

	public void setLeftHtmlHeight(int leftHtmlHeight){
		this.leftHtmlHeight = leftHtmlHeight;
		layoutLeftHtmlText();
		repaint();
	}

	/**
	 * Does nothing until setLeftHtmlText has created the label. If the label was detached (for
	 * example by super.removeAll), it is re-added before its absolute bounds are applied.
	 */
	private void layoutLeftHtmlText(){
		if (leftHtmlTextComponent == null) return;
		if (leftHtmlTextComponent.getParent() == null){
			add(leftHtmlTextComponent, JLayeredPane.FRAME_CONTENT_LAYER);
		}
		leftHtmlTextComponent.setBounds(leftHtmlX, leftHtmlY, leftHtmlWidth, leftHtmlHeight);
		leftHtmlTextComponent.revalidate();
		leftHtmlTextComponent.repaint();
	}

	/** Re-adds the desktop decorations after removeAll(). */
	private void restoreDesktopDecorations(){
		// Restores the label to its stored visibility instead of forcing it visible, so a label
		// that was hidden stays hidden after removeAll.
		if (leftHtmlTextComponent != null){
			if (leftHtmlTextComponent.getParent() == null){
				add(leftHtmlTextComponent, JLayeredPane.FRAME_CONTENT_LAYER);
			}
			leftHtmlTextComponent.setVisible(showLeftHtml);
			layoutLeftHtmlText();
		}
		revalidate();
		repaint();
	}

	@Override
	public void removeAll() {
		super.removeAll();
		restoreDesktopDecorations();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		try{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			paintTheme(g2);
			if (cache != null){
				g2.drawImage(cache.getImage(), 0, 0, getWidth(), getHeight(), this);
			}
			paintCopyright(g2);
		}finally{
			g2.dispose();
		}
	}

	/**
	 * Fills a vertical gradient from the top edge to getHeight(), matched case-insensitively, with
	 * both falcon names sharing one gradient. A null or unknown theme paints nothing, leaving what
	 * super.paintComponent drew.
	 */
	private void paintTheme(Graphics2D g2){
		if (theme == null) return;
		GradientPaint gp = null;
		switch(theme.toLowerCase()){
		case "eggplant":
			gp = new GradientPaint(0, 0, new Color(92,86,98), 0, getHeight(), new Color(61,54,68));
			break;
		case "humanity":
			gp = new GradientPaint(0, 0, new Color(208,144,66), 0, getHeight(), new Color(203,142,47));
			break;
		case "le-frog":
			gp = new GradientPaint(0, 0, new Color(114,191,68), 0, getHeight(), new Color(77,130,33));
			break;
		case "midnight":
			gp = new GradientPaint(0, 0, new Color(48,48,58), 0, getHeight(), new Color(30,30,40));
			break;
		case "ui-darkness":
			gp = new GradientPaint(0, 0, new Color(76,76,76), 0, getHeight(), new Color(57,57,57));
			break;
		case "redmond":
			gp = new GradientPaint(0, 0, new Color(136,182,217), 0, getHeight(), new Color(102,162,207));
			break;
		case "falcon":
		case "falcon-2026":
			gp = new GradientPaint(0, 0, new Color(3,18,30), 0, getHeight(), new Color(8,132,114));
			break;
		default:
			break;
		}
		if (gp != null){
			g2.setPaint(gp);
			g2.fillRect(0,0,getWidth(),getHeight());
		}
	}

	/**
	 * Worked example: if the text is 200 px wide and the font height is 17 px, the box is 236 x
	 * 35. On a 1000 x 700 pane with position "right", x = 1000 - 236 - 34 = 730 and y = 700 - 86 -
	 * 35 = 579. Both coordinates are clamped to at least 10, so on a small pane the box stays
	 * inside the top-left corner rather than going off-screen.
	 */
	private void paintCopyright(Graphics2D g2){
		if (!showCopyright) return;
		if (copyrightText == null || copyrightText.trim().isEmpty()) return;
		Font oldFont = g2.getFont();
		Color oldColor = g2.getColor();
		Composite oldComposite = g2.getComposite();
		try{
			if (copyrightFont != null){
				g2.setFont(copyrightFont);
			}
			FontMetrics fm = g2.getFontMetrics();
			int paddingX = 18;
			int paddingY = 9;
			int textWidth = fm.stringWidth(copyrightText);
			int textHeight = fm.getHeight();
			int boxWidth = textWidth + paddingX * 2;
			int boxHeight = textHeight + paddingY * 2;
			int x;
			if ("center".equalsIgnoreCase(copyrightPosition)){
				x = (getWidth() - boxWidth) / 2;
			} else if ("right".equalsIgnoreCase(copyrightPosition)){
				x = getWidth() - boxWidth - copyrightSideMargin;
			} else {
				x = copyrightSideMargin;
			}
			int y = getHeight() - copyrightBottomMargin - boxHeight;
			if (x < 10) x = 10;
			if (y < 10) y = 10;
			RoundRectangle2D box = new RoundRectangle2D.Double(x, y, boxWidth, boxHeight, 18, 18);
			if (copyrightBackgroundVisible){
				// The fill and border are drawn at 22% and 24% opacity; the composite is then set
				// back to fully opaque for the text. The text colour's own alpha still applies,
				// for example the default alpha of 220.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f));
				g2.setColor(copyrightBackgroundColor != null ? copyrightBackgroundColor : new Color(0,20,28));
				g2.fill(box);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.24f));
				g2.setColor(copyrightBorderColor != null ? copyrightBorderColor : new Color(80,240,180));
				g2.setStroke(new BasicStroke(1.1f));
				g2.draw(box);
			}
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			g2.setColor(copyrightColor != null ? copyrightColor : new Color(230,245,245,220));
			int textX = x + paddingX;
			// drawString takes a baseline, so the ascent is added to place the top of the glyphs
			// paddingY pixels below the box top.
			int textY = y + paddingY + fm.getAscent();
			g2.drawString(copyrightText, textX, textY);
		}finally{
			// The stroke is not restored here; it stays on g2, which paintComponent disposes of
			// straight afterwards.
			g2.setFont(oldFont);
			g2.setColor(oldColor);
			g2.setComposite(oldComposite);
		}
	}
}
