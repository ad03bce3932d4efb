/*
 * Serves as a base panel for service editors. Its resource bundle name is derived from the runtime
 * class's package, and tabs are built from that bundle by reflection. Contract, module and object
 * ids, an id and a parameter map are passed down to any nested tabs that are themselves
 * ServicePanel instances. getContext builds a client context on first use unless one was supplied,
 * copying customer data from the parent context. actionPerformed handles reset, ok, cancel and
 * help by iterating the tabs and then switching a card layout to its "table" card. The panel also
 * fills an object combo box from an XML request and reads an availability flag from the module
 * document.
 */
package seltevo.billing.module.services;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.modules.voiceip.client.ServicePropertiesPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.GroupParent;

/**
 * Базовый класс для панелей редактирования услуг.
 */
public class ServicePanel extends BGPanel
		implements GroupParent {

	/**
	 * Created only in setTabbedPanel; the reset, ok and cancel commands read these fields, so
	 * setTabbedPanel has to run before those commands arrive.
	 */
	protected JTabbedPane editorsTabbedPane;
	protected CardLayout cardLayout1;
	/**
	 * Zero means the panel is not bound to an object; buildObjectCombo locks the combo to this id
	 * when it is above zero.
	 */
	protected int objectId;

	/**
	 * Either given to the constructor or built lazily by getContext; once set it is never
	 * replaced.
	 */
	private ClientContext context = null;
	protected Map<String, Object> params;

	public ServicePanel() {

		super();

		init();
	}

	/**
	 * Конструктор.
	 * 
	 * @param clientContext
	 */
	public ServicePanel( ClientContext clientContext ) {

		super();
		context = clientContext;
		init();
	}

	private void init() {

		// название ресурс-бандла по классу объекта
		rb_name = this.getClass().getPackage().getName() + ".setup";
		// For a subclass in package a.b the bundle is "a.b.setup"; the module id is read from its
		// "module.id" key, with the current module value as the default.
		module = ClientUtils.getValueFromResourceBundle(rb_name, "module.id", module);
	}

	/**
	 * Инициализация параметров модуля.
	 * 
	 * @param contractId
	 * @param moduleId
	 */
	public void init( int contractId, int moduleId ) {

		setContractId(contractId);
		setModuleId(moduleId);
	}

	/**
	 * Инициализация параметров модуля.
	 * 
	 * @param contractId
	 * @param moduleId
	 * @param objectId
	 */
	public void init( int contractId, int moduleId, int objectId ) {

		// The object id is stored before delegating, so later calls to initServiceSubPanel pass it
		// on to nested tabs.
		this.objectId = objectId;
		init(contractId, moduleId);
	}

	/**
	 * Получение контекста клиентского приложения.
	 */
	@Override
	public ClientContext getContext() {

		// Built only on the first call, so the module, module id and contract id present at that
		// moment stay fixed in it; only customer and customer id are copied from the parent
		// context.
		if (context == null) {
			ClientContext parentContext = super.getContext();
			context = new ClientContext(module, getModuleId(), getContractId(), rb_name);
			context.setCustomer(parentContext.getCustomer());
			context.setCustomerId(parentContext.getCustomerId());
		}

		return context;
	}

	protected void initServiceSubPanel( JTabbedPane jTabbedPane, int id ) {

		initServiceSubPanel(jTabbedPane, String.valueOf(id));
	}

	/**
	 * Each ServicePanel tab gets this panel's ids, then the id, and only then setData, so it loads
	 * with the new values. Tabs of other types are skipped.
	 */
	protected void initServiceSubPanel( JTabbedPane jTabbedPane, String id ) {

		Component panel = null;

		for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
			panel = jTabbedPane.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				((ServicePanel) panel).init(getContractId(), getModuleId(), objectId);
				((ServicePanel) panel).setId(id);
				((ServicePanel) panel).setData();
			}
		}
	}

	protected void setTabbedPanel() {

		setTabbedPanel("module.contract.tab");
	}

	protected void setTabbedPanel( String pref ) {

		editorsTabbedPane = new JTabbedPane();
		cardLayout1 = new CardLayout();

		// A listed value such as "1 3" adds tabs from keys like pref.1.title/pref.1.class and
		// pref.3.*, and an empty index caused by a double space simply fails its lookups. Without
		// a value, numbered tabs 1, 2, … are tried until the first one that fails, so with 1, 2
		// and 4 defined only 1 and 2 appear.
		String moduleTab = ClientUtils.getValueFromResourceBundle(rb_name, pref);

		if (moduleTab != null) { // указаны вкладки
			for (String tabIndex : moduleTab.split(" ")) {
				addTab(pref, tabIndex);
			}
		} else { // читаем все
			if (pref.endsWith(".")) {
				// A trailing dot is removed so that the prefix built in addTab has no double dot.
				pref = pref.substring(0, pref.length() - 1);
			}
			int i = 1;
			while (addTab(pref, String.valueOf(i++)))
				;
		}
	}

	/**
	 * Returns true only when both title and class keys exist, and the class is loaded and
	 * instantiated through its no-argument constructor as a JPanel. Any exception is swallowed and
	 * yields false, which also ends the numbered scan in setTabbedPanel.
	 */
	private boolean addTab( String pref, String tabIndex ) {

		boolean flag = false;
		String prefix = pref + "." + tabIndex + ".";

		try {
			String title = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat("title"));
			String className = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat("class"));

			if ((title != null) && (className != null)) {
				Class<?> clazz = Class.forName(className);

				JPanel panel = (JPanel) clazz.getDeclaredConstructor().newInstance();

				editorsTabbedPane.add(panel, title);

				// BGUPanel tabs take their object id from the global ClientContext.get(), not from
				// this panel's objectId field.
				if (panel instanceof BGUPanel) {
					((BGUPanel) panel).getContext().setObjectId(ClientContext.get().getObjectId());
				}

				flag = true;
			}
		} catch (Exception e) {
			/* ignore */
		}

		return flag;
	}

	public void initModuleToollBar( BGDialogToolBar moduleToolBar ) {

		moduleToolBar.removeAll();
	}

	protected void buildObjectCombo( JComboBox<ComboBoxItem> objectCombo, boolean showAll, String objectId ) {

		// A blank id is treated as "0", which matches the placeholder item added below.
		if (Utils.isBlankString(objectId)) {
			objectId = "0";
		}

		Request req = new Request();
		req.setModule("contract.object");
		req.setAction("ContractObjectList");
		req.setAttribute("showAll", showAll);
		req.setAttribute("currentObjectId", objectId);
		req.setContractId(getContractId());
		Document doc = getDocument(req);

		// The list is filled only when the response status checks out, while the "-----"
		// placeholder with id "0" is always inserted at the top.
		if (ClientUtils.checkStatus(doc)) {
			ClientUtils.buildComboBox(objectCombo, XMLUtils.selectElement(doc, "/data/list"), "");
		}

		objectCombo.insertItemAt(new ComboBoxItem("0", "-----"), 0);

		// A panel bound to an object selects that object and disables the combo; otherwise the
		// argument selects the item and the user may change it.
		if (this.objectId > 0) {
			ClientUtils.setComboBoxSelection(objectCombo, String.valueOf(this.objectId));
			objectCombo.setEnabled(false);
		} else {
			ClientUtils.setComboBoxSelection(objectCombo, objectId);
			objectCombo.setEnabled(true);
		}
	}

	protected void showMessageDialog() {

		ClientUtils.showErrorMessageDialog("Операция недоступна. Не закрыт редактор.");
	}

	/**
	 * Проверка доступности услуги, унаследованным классом, где реализуется.
	 * 
	 * @return true если услуга доступна
	 */
	public final boolean isAllowedServiceAvaliable() {

		return isAllowedServiceAvaliable(this.getClass());
	}

	/**
	 * Проверка доступности услуги. По умолчанию false, если не указано в
	 * документе модуля.
	 * 
	 * @param clazz
	 *            класс услуги
	 * @return true если услуга доступна
	 */
	public static boolean isAllowedServiceAvaliable( Class<?> clazz ) {

		// Stays false unless the module document, its AllowedServiceAvaliable element, the value
		// attribute and a non-null parse result are all present.
		boolean isAval = false;

		if (clazz != null) {

			Document mDoc = ClientUtils.getModuleDoc(clazz);
			if (mDoc != null) {

				Element serviceAvaliable = XMLUtils.getElement(mDoc, "AllowedServiceAvaliable");
				if (serviceAvaliable != null) {

					String isAvaliable = serviceAvaliable.getAttribute("value");
					if (isAvaliable != null) {

						Boolean b = Utils.parseBoolean(isAvaliable);
						if (b != null) {
							isAval = b;
						}
					}
				}
			}
		}
		return isAval;
	}

	/**
	 * Обновление данных на сервере (проверку прав) или в специфической части
	 * панели, отличной от таблицы или вертактальной таблицы
	 * 
	 * @return в случае неудачи возвращает false
	 */
	public boolean updateData() {

		// The base returns false, so an ok action stops at any tab that does not override this to
		// return true.
		return false;
	}

	@Override
	public void actionPerformed( ActionEvent e ) {

		String actionCommand = e.getActionCommand();

		if ("reset".equals(actionCommand)) {
			// Reset reloads every ServicePanel tab and leaves the editor shown.
			for (int i = 0; i < editorsTabbedPane.getTabCount(); i++) {
				Component comp = editorsTabbedPane.getComponentAt(i);
				if (comp instanceof ServicePanel) {
					((ServicePanel) comp).setData();
				}
			}
			return;

		} else if ("ok".equals(actionCommand)) {
			// Tabs are saved in tab order; the first false stops the loop, leaves the editor shown
			// and skips the remaining tabs. Only when every tab succeeds is this panel reloaded
			// and the "table" card shown.
			for (int i = 0; i < editorsTabbedPane.getTabCount(); i++) {
				Component comp = editorsTabbedPane.getComponentAt(i);
				if (comp instanceof ServicePanel && !((ServicePanel) comp).updateData()) {
					return;
				}
			}
			setData();
			cardLayout1.show(this, "table");
			return;

		} else if ("cancel".equals(actionCommand)) {
			cardLayout1.show(this, "table");
			return;

		} else if ("help".equals(actionCommand)) {
			// Help always opens the page keyed by ServicePropertiesPanel, whatever the subclass.
			openHelp(ServicePropertiesPanel.class.getName());
			return;
		}

		// Any other command goes to the base panel.
		super.actionPerformed(e);
	}

	/**
	 * Like the overload that takes an id, but this one only passes the contract, module and object
	 * ids, with no setId and no setData.
	 */
	protected void initServiceSubPanel( JTabbedPane jTabbedPane ) {

		Component panel = null;

		for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
			panel = jTabbedPane.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				ServicePanel servicePanel = (ServicePanel) panel;
				servicePanel.init(getContractId(), getModuleId(), objectId);
			}
		}
	}

	protected void setId( JTabbedPane jTabbedPane, String id ) {

		Component panel = null;

		for (int i = 0; i < jTabbedPane.getComponentCount(); i++) {
			panel = jTabbedPane.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				ServicePanel servicePanel = (ServicePanel) panel;
				servicePanel.setId(id);
			}
		}
	}

	/**
	 * Устанавливает параметры для панели
	 * 
	 * @param params
	 */
	public void setParams( Map<String, Object> params ) {

		// Stores the reference; the overload below hands this same map object to each nested
		// ServicePanel tab.
		this.params = params;
	}

	/**
	 * Устанавливает объект-контейнер с параметрами для панели
	 * 
	 * @param subPanel
	 * @param params
	 */
	protected void setParams( JTabbedPane subPanel, Map<String, Object> params ) {

		Component panel = null;
		for (int i = 0; i < subPanel.getComponentCount(); i++) {
			panel = subPanel.getComponentAt(i);
			if (panel instanceof ServicePanel) {
				((ServicePanel) panel).setParams(params);
			}
		}
	}

}
