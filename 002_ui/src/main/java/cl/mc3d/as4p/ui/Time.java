/*
 * Offers a time picker made of hour, minute and second combo boxes filled with two-digit strings,
 * plus a button that copies the current clock time into them. getText and setText convert between
 * those selections and an "HH:MM:SS" string, and setUse can disable the three boxes.
 */
package cl.mc3d.as4p.ui;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JPanel;

public class Time extends JPanel {


	private String id = null;
	private String text = null;

	private DefinitionOptionsUse use;
	private DefinitionOptionsBase base;
	private Date date = new Date();

	private ComboBox cbHora = new ComboBox();
	private ComboBox cbMinuto = new ComboBox();
	private ComboBox cbSegundo = new ComboBox();

	public Time() {

		setOpaque(false);

		setLayout(new FlowLayout());

		String sNumero = "";
		// One loop fills all three lists: each i from 0 to 59 is zero-padded, so 5 becomes "05",
		// and only values below 24 go into the hour list.
		for (int i = 0; i < 60; i++) {
			sNumero = "" + i;

			if (i < 10) {
				sNumero = "0" + i;
			}

			if (i < 24) {
				cbHora.addItem(sNumero);
			}
			cbMinuto.addItem(sNumero);
			cbSegundo.addItem(sNumero);
		}

		add(cbHora);
		add(new OutputLabel(":"));
		add(cbMinuto);
		add(new OutputLabel(":"));
		add(cbSegundo);

		final CommandButtonPhoenix cbHoraActual = new CommandButtonPhoenix("<< Hora actual");
		cbHoraActual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// A disabled hour box means use was set to PROHIBITED, so the button then does
				// nothing.
				if (!cbHora.isEnabled()) {
					return;
				}
				Date dHoraActual = new Date();

				// Each field is zero-padded the same way as the list items so setSelectedItem can
				// match them; 9 hours becomes "09".
				int iHora = dHoraActual.getHours();
				String hora = "" + iHora;
				if (iHora < 10) {
					hora = "0" + iHora;
				}

				cbHora.setSelectedItem(hora);

				int iMinuto = dHoraActual.getMinutes();
				String minuto = "" + iMinuto;
				if (iMinuto < 10) {
					minuto = "0" + iMinuto;
				}
				cbMinuto.setSelectedItem(minuto);

				int iSegundo = dHoraActual.getSeconds();
				String segundo = "" + iSegundo;
				if (iSegundo < 10) {
					segundo = "0" + iSegundo;
				}
				cbSegundo.setSelectedItem(segundo);
			}
		});

		add(new OutputLabel("          "));
		add(cbHoraActual);

	}

	public DefinitionOptionsUse getUse() {
		return use;
	}

	/**
	 * use must not be null, since equals is called on it; values other than PROHIBITED do not
	 * re-enable the boxes.
	 */
	public void setUse(DefinitionOptionsUse use) {
		this.use = use;

		if (use.equals(DefinitionOptionsUse.PROHIBITED))
		{
			// Si no tiene permitido editar la pagina se pone como no editble
			cbHora.setEnabled(false);
			cbMinuto.setEnabled(false);
			cbSegundo.setEnabled(false);

		}
	}

	public DefinitionOptionsBase getBase() {
		return base;
	}

	public void setBase(DefinitionOptionsBase base) {
		this.base = base;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Builds the string from the current selections and caches it in text, so selecting 08, 30 and
	 * 00 gives "08:30:00".
	 */
	public String getText() {
		text = cbHora.getSelectedItem().toString() + ":"
				+ cbMinuto.getSelectedItem().toString() + ":"
				+ cbSegundo.getSelectedItem().toString();
		return text;
	}

	/**
	 * Splits on the first and last colon: "07:05:09" selects 07, 05 and 09. With a single colon,
	 * as in "07:05", the seconds get "05" and the minute is set to an empty string; text without a
	 * colon is stored but selects nothing.
	 */
	public void setText(String text) {
		this.text = text;

		if (text.contains(":")) {
			String sHora = "";
			String sMinuto = "";
			String sSegundo = "";

			sSegundo = text.substring(text.lastIndexOf(":") + 1, text.length());
			if (text.indexOf(":") < text.lastIndexOf(":")) {
				sMinuto = text.substring(text.indexOf(":") + 1, text
						.lastIndexOf(":"));
			}
			sHora = text.substring(0, text.indexOf(":"));
			cbHora.setSelectedItem(sHora);
			cbMinuto.setSelectedItem(sMinuto);
			cbSegundo.setSelectedItem(sSegundo);
		}

	}

}
