/*
 * Builds a customer parameter form in three equal columns. The first column holds the name, two
 * short codes, another code and the address. The second holds a bank section and a director
 * section. The third holds phone and email contact fields. Each field is created inside jbInit's
 * builder calls, bound to a key from the Customer enums and to the shared customerParamPanel, and
 * some get a validation regexp read from clientSetup with a built-in default. setData and
 * setEnabled work on those stored fields and the built component tree, so jbInit must run first.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContactType;

public class CustomerUParamPanel
		extends CustomerCommonParamPanel {
	/**
	 * These fields stay null until the getU* builders run from jbInit, and setData dereferences
	 * every one of them.
	 */
	private CustomerParamTextField fio = null;
	private CustomerParamTextField inn = null;
	private CustomerParamTextField kpp = null;
	private CustomerParamTextField bik = null;
	private CustomerParamTextField post = null;
	private CustomerParamTextField ogrn = null;
	private CustomerParamTextField account = null;
	private CustomerParamTextArea acts = null;
	private CustomerParamTextArea name = null;
	private CustomerParamTextArea uAddress = null;

	public CustomerUParamPanel(CustomerParamPanel customerParamPanel) {
		super(customerParamPanel);
	}

	protected void jbInit()
			throws Exception {
		// GridLayout(1, 3) gives the three columns equal width regardless of their preferred
		// sizes.
		setLayout(new GridLayout(1, 3));
		add(getU1Panel());
		add(getU2Panel());
		// Only the PHONE and EMAIL contact types are shown. The resulting fields are kept in the
		// inherited contacts collection that setData walks.
		add(getContactsPanel(CustomerContactType.PHONE, CustomerContactType.EMAIL));
	}

	private JPanel getU1Panel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Клиент"));

		// All four rows have weighty 0, so extra height goes to no row. The first and last rows
		// fill BOTH, while the middle two fill only horizontally.
		panel.add(getU1aPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getU1bPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getU1cPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		panel.add(getU1dPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	private JPanel getU1aPanel() {
		name = new CustomerParamTextArea(Customer.CustomerJur.NAME.description(), 2, 30,
				Customer.CustomerJur.NAME.key(), null, customerParamPanel);
		return wrapTextArea(name);
	}

	private JPanel getU1bPanel() {
		// The default pattern accepts an empty value or exactly 10 or 12 digits. A value stored
		// under the clientSetup key replaces it.
		inn = new CustomerParamTextField(Customer.CustomerJur.INN.description(), 12,
				Customer.CustomerJur.INN.key(), clientSetup.get("dbinfo.customer.u.inn.regexp",
						"^(\\.{0}|[0-9]{10}|[0-9]{12})$"),
				customerParamPanel);
		// The default accepts an empty value or exactly 9 digits.
		kpp = new CustomerParamTextField(Customer.CustomerJur.KPP.description(), 10,
				Customer.CustomerJur.KPP.key(), clientSetup.get("dbinfo.customer.u.kpp.regexp",
						"^(\\.{0}|[0-9]{9})$"),
				customerParamPanel);

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(new JLabel(inn.getTitle() + ":"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
		// RELATIVE gridx lays label, field, label, field left to right in row 0. The first field
		// has weightx 1.0 and takes the extra width, while kpp has weightx 0 and stays at its
		// preferred width.
		panel.add(inn, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
		panel.add(new JLabel(kpp.getTitle() + ":"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(kpp, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));

		return panel;
	}

	private JPanel getU1cPanel() {
		// The default pattern has no empty alternative: only exactly 13 digits match, so an empty
		// value fails it.
		ogrn = new CustomerParamTextField(Customer.CustomerJur.OGRN.description(), 20,
				Customer.CustomerJur.OGRN.key(), clientSetup.get("dbinfo.customer.u.ogrn.regexp",
						"^[0-9]{13}$"),
				customerParamPanel);

		int gridx = 0;
		JPanel panel = new JPanel(new GridBagLayout());
		// gridx++ puts the label in column 0 and leaves gridx at 1 for the field.
		panel.add(new JLabel(ogrn.getTitle() + ":"), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
		panel.add(ogrn, new GridBagConstraints(gridx, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 3, 0, 0), 0, 0));
		return panel;
	}

	private JPanel getU1dPanel() {
		uAddress = new CustomerParamTextArea(Customer.CustomerJur.ADDRESS.description(), 2, 30,
				Customer.CustomerJur.ADDRESS.key(), null, customerParamPanel);
		return wrapTextArea(uAddress);
	}

	private JPanel getU2Panel() {
		int gridy = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		// Row 0 has weighty 0 and row 1 has weighty 1.0, so the director section below absorbs all
		// extra height of the column.
		panel.add(getU2R1Panel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
		panel.add(getU2R2Panel(), new GridBagConstraints(0, gridy, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	private JPanel getU2R1Panel() {
		// The account default is exactly 20 digits and the bik default exactly 9 digits. Neither
		// pattern allows an empty value.
		account = new CustomerParamTextField(Customer.CustomerJurBank.ACCOUNT.description(), 20,
				Customer.CustomerJurBank.ACCOUNT.key(),
				clientSetup.get("dbinfo.customer.u.bank.account.regexp", "^[0-9]{20}$"),
				customerParamPanel);
		bik = new CustomerParamTextField(Customer.CustomerJurBank.BIK.description(), 10,
				Customer.CustomerJurBank.BIK.key(), clientSetup.get("dbinfo.customer.u.bank.bik.regexp",
						"^[0-9]{9}$"),
				customerParamPanel);

		int gridx = 0;
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Банк"));
		panel.add(new JLabel(account.getTitle() + ":"), new GridBagConstraints(gridx++, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
		// Both fields carry weightx 0.7, so extra width is split equally between them while the
		// labels keep their preferred size.
		panel.add(account, new GridBagConstraints(gridx++, 0, 1, 1, 0.7, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
		panel.add(new JLabel(bik.getTitle() + ":"), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(bik, new GridBagConstraints(gridx, 0, 1, 1, 0.7, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 3, 3, 5), 0, 0));

		return panel;
	}

	private JPanel getU2R2Panel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Руководитель"));

		// Three rows stacked in column 0: position, name, then the two-line reason area.
		panel.add(getU2R2aPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 5), 0, 0));
		panel.add(getU2R2bPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(getU2R2cPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		return panel;
	}

	private JPanel getU2R2aPanel() {
		// No regexp is passed here, unlike the fields built with clientSetup patterns.
		post = new CustomerParamTextField(Customer.CustomerJurDirector.POSITION.description(), 20,
				Customer.CustomerJurDirector.POSITION.key(), null, customerParamPanel);

		int gridx = 0;
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel(post.getTitle() + ":"), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 3, 0), 0, 0));
		panel.add(post, new GridBagConstraints(gridx, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
		return panel;
	}

	private JPanel getU2R2bPanel() {
		fio = new CustomerParamTextField(Customer.CustomerJurDirector.NAME.description(), 20,
				Customer.CustomerJurDirector.NAME.key(), null, customerParamPanel);

		int gridx = 0;
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel(fio.getTitle() + ":"), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 3, 0), 0, 0));
		panel.add(fio, new GridBagConstraints(gridx, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
		return panel;
	}

	private JPanel getU2R2cPanel() {
		acts = new CustomerParamTextArea(Customer.CustomerJurDirector.REASON.description(), 2, 30,
				Customer.CustomerJurDirector.REASON.key(), null, customerParamPanel);
		return wrapTextArea(acts);
	}

	/**
	 * Loads each field from its bound key. It throws a NullPointerException if called before
	 * jbInit has created the fields.
	 */
	public void setData() {
		fio.setData();
		inn.setData();
		kpp.setData();
		bik.setData();
		post.setData();
		ogrn.setData();
		account.setData();
		acts.setData();
		name.setData();
		uAddress.setData();
		contacts.forEach(CustomerContactField::setData);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The panel itself is switched first, and then every nested component through the
		// recursive walk.
		super.setEnabled(enabled);
		setEnabledForContainer(this, enabled);
	}

	/**
	 * Descends only into JPanel children. A component of another container type, such as a scroll
	 * pane, is switched itself, but its own children are not visited.
	 */
	private void setEnabledForContainer(JPanel container, boolean enabled) {
		Component[] components = container.getComponents();
		for (Component component : components) {
			component.setEnabled(enabled);
			if (component instanceof JPanel) {
				setEnabledForContainer((JPanel) component, enabled);
			}
		}
	}
}
