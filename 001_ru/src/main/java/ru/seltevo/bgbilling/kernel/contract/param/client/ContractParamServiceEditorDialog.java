/*
 * Lets the user tie a contract's addresses to service persons. doDialogPanel asks the server for
 * the ServiceList reply, and setDocument turns it into the service list and a vector of parameter
 * records. Picking a service lists the records that are free or already tied to that service, with
 * the tied ones ticked. Ticking or unticking rewrites the sid of those same Properties objects
 * held in parameterList, so doApply sends back whatever the user left ticked.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ListItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;

/**
 * Редактор услуги.
 */
public class ContractParamServiceEditorDialog
		extends BGEditorDialog<ContractParamEditorData> {
	/**
	 * Идентификатор выбранной услуги.
	 */
	private String service_id = null;

	/**
	 * Список параметров
	 */
	private Vector<Properties> parameterList = new Vector<Properties>();

	/**
	 * Overwritten with the list's current model on every selection, so selection indexes are
	 * always read against the model the JList actually shows.
	 */
	private DefaultListModel<ListItem> listModel = new DefaultListModel<>();
	private JList<ListItem> serviceList = new JList<>(listModel);
	/**
	 * Checkbox-style list of address records; its "itemChange" property events drive
	 * addressPanel_propertyChange.
	 */
	private BGControlPanelListSelect addressPanel = new BGControlPanelListSelect();

	public ContractParamServiceEditorDialog(String title,
			ContractParamEditorData data) {
		super(title, data);
	}

	public void doDialogPanel() {
		// Column 0 with RELATIVE rows stacks the title above the service panel.
		panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(
				0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		// Only this component has weighty 1.0, so it takes all extra vertical space when the
		// dialog grows.
		panel.add(getServicePanel(), new GridBagConstraints(0,
				GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0,
						0, 0),
				0, 0));

		// When the reply status fails, setDocument changes nothing and both lists keep their
		// previous contents.
		Request request = new Request();
		request.setModule("contract");
		request.setAction("ServiceList");
		request.setContractId(data.contractId);
		request.setAttribute("pid", data.parameterId);
		setDocument(TransferManager.getDocument(request));
	}

	@Override
	public boolean doApply() throws Exception {
		// Each record is written as "id=sid;". For example, records (5,3) and (7,0) give
		// "5=3;7=0;", where sid 0 marks an address tied to no service.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < parameterList.size(); i++) {
			Properties prop = parameterList.elementAt(i);
			buf.append(prop.getProperty("id"));
			buf.append("=");
			buf.append(prop.getProperty("sid"));
			buf.append(";");
		}

		Request request = new Request();
		request.setModule("contract");
		request.setAction("UpdateServiceInfo");
		request.setAttribute("pid", data.parameterId);
		request.setContractId(data.contractId);
		request.setAttribute("value", buf.toString());

		boolean result = ClientUtils.checkStatus(TransferManager.getDocument(request));

		// Published whatever the status, so the contract tree is refreshed even when the server
		// rejects the update.
		EventBus.publish(new UpdateContractTreeEvent(0, data.contractId));

		return result;
	}

	private JPanel getServicePanel() {

		// With single selection, getMinSelectionIndex in serviceList_valueChanged is the one
		// chosen row.
		serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serviceList.addListSelectionListener(e -> serviceList_valueChanged(e));

		JPanel servicePanel = new JPanel(new GridBagLayout());
		servicePanel.setBorder(new BGTitleBorder(" Обслуживающие лица "));

		servicePanel.add(BGSwingUtilites.wrapScrollPane(serviceList, 300, 200),
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		Dimension dimension = new Dimension(400, 200);

		addressPanel.setBorder(new BGTitleBorder(" Адреса "));
		addressPanel.addPropertyChangeListener(e -> addressPanel_propertyChange(e));
		addressPanel.setMinimumSize(dimension);
		addressPanel.setPreferredSize(dimension);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(servicePanel, new GridBagConstraints(GridBagConstraints.RELATIVE,
				0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(addressPanel, new GridBagConstraints(GridBagConstraints.RELATIVE,
				0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	public void setDocument(Document doc) {
		// Nothing is rebuilt unless the reply status passes.
		if (ClientUtils.checkStatus(doc)) {
			ClientUtils.buildList(serviceList, XMLUtils.selectNode(doc,
					"//serviceList"));
			// Empties the address list so rows from the previous load do not linger until a
			// service is picked again.
			addressPanel.getList().setModel(new DefaultListModel<>());
			// A fresh vector drops the old records, and with them any Properties still referenced
			// by address list items.
			parameterList = new Vector<Properties>();
			Element node = XMLUtils.selectElement(doc, "//parameterList");
			if (node != null && node.hasChildNodes()) {
				for (Element item : XMLUtils.elements(node.getChildNodes())) {
					Properties prop = new Properties();
					prop.setProperty("id", XMLUtils.getAttribute(item, "id", null));
					// A missing sid defaults to "0" (unassigned) and a missing title to "-".
					prop.setProperty("sid", XMLUtils.getAttribute(item, "sid", "0"));
					prop.setProperty("title", XMLUtils.getAttribute(item, "title", "-"));
					parameterList.addElement(prop);
				}
			}
		}
	}

	/**
	 * ListSlectionListener. При выборе елемента списка услуг.
	 * 
	 * @param e
	 */
	@SuppressWarnings("unchecked")
	private void serviceList_valueChanged(ListSelectionEvent e) {
		listModel = (DefaultListModel<ListItem>) serviceList.getModel();

		if (!serviceList.isSelectionEmpty()) {
			int index = serviceList.getMinSelectionIndex();
			ListItem li = listModel.elementAt(index);
			service_id = (String) li.getAttribute("id");
			// Without a service id or with no records, the address list keeps whatever it showed
			// before.
			if (service_id != null && parameterList != null && parameterList.size() > 0) {
				DefaultListModel<ListItem> model = new DefaultListModel<>();
				for (int i = 0; i < parameterList.size(); i++) {
					Properties prop = parameterList.elementAt(i);
					String sid = prop.getProperty("sid", null);

					boolean check = service_id.equals(sid);

					// For example, with service 4 selected, records with sid 4, 0 and 9 give: the
					// first shown ticked, the second shown unticked, the third hidden because it
					// belongs to another service.
					if (sid == null || check || "0".equals(sid)) {
						ListItem item = new ListItem(prop.getProperty("title", "-"), check);
						// The record itself is attached, so the change handler edits the same
						// object that parameterList and doApply use.
						item.setAttribute("prop", prop);
						model.addElement(item);
					}
				}

				addressPanel.getList().setModel(model);
			}
		}
	}

	/**
	 * addressPanel PropertyChangeListener. Назначен адрес.
	 * 
	 * @param e
	 */
	@SuppressWarnings("unchecked")
	void addressPanel_propertyChange(PropertyChangeEvent e) {
		// Before any service has been picked, tick changes are ignored and the records keep their
		// sid.
		if (service_id == null) {
			return;
		}
		// Every visible row is rewritten, not just the one that changed. Ticked rows get the
		// selected service id, and unticked rows go back to "0".
		if ("itemChange".equals(e.getPropertyName())) {
			DefaultListModel<ListItem> model = (DefaultListModel<ListItem>) addressPanel
					.getList().getModel();
			for (int i = 0; i < model.getSize(); i++) {
				ListItem item = model.getElementAt(i);
				Properties prop = (Properties) item.getAttribute("prop");
				prop.setProperty("sid", item.isSelected() ? service_id : "0");
			}
		}
	}
}
