/*
 * Base Swing panel for billing client modules that keeps the module name, module id and contract
 * id and talks to the server through TransferManager. The constructors find the resource name and
 * load or reuse the cached module XML. Then init stores the module, applies it to any deferred
 * Initable objects, and setData refreshes the view. Menu commands and popup items route through
 * actionPerformed or the transfer helpers. These send a Request and call setData after a
 * successful status. getContext takes its context from the nearest enclosing panel when one exists
 * and caches it.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.admin.DialogContractAndDateSelect;
import seltevo.billing.module.admin.DialogContractSelect;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Initable;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.TransferData;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractPanel;
import seltevo.billing.module.contract.ContractTabbedPane;

import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.help.HelpViewer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;

public class BGPanel extends JPanel implements ActionListener {
    
    /**
     * Both ids start at -1 until setModuleId or setContractId is called; setModuleId is normally
     * reached through init.
     */
    private int moduleId = -1;
    private int contractId = -1;

    /**
     * Cached by getContext on first use, so later calls return the same object even if the panel
     * is moved to another parent.
     */
    private ClientContext context = null;

    protected boolean init = false;
    protected boolean fl = false;
    protected String id = null;
    /**
     * Created lazily by getAttrs, so it stays null until the first attribute is set or read.
     */
    protected Map<String, Object> attrs = null;
    protected JDialog parentDialog = null;

    protected ClientSetup setup = null;
    protected String module = null;
    protected String rb_name = null;

    /** Xml-описание модуля. */
    protected Document moduleDoc = null;
    
    /**
     * Objects queued by addInitable before the module is known; a HashSet keeps only one of any
     * equal entries, so each is initialised once per init call.
     */
    protected HashSet<Initable> initable = null;

    public BGPanel() {
        this.rb_name = ClientUtils.getRBName(this);
        this.setup = ClientSetup.getInstance();
        // getClass() is the runtime subclass, so the module document is looked up for the concrete
        // panel and not for BGPanel.
        getModuleDoc(getClass());
    }

    public BGPanel(LayoutManager manager) {
        super(manager);
        this.rb_name = ClientUtils.getRBName(this);
        this.setup = ClientSetup.getInstance();
        getModuleDoc(getClass());
    }

    // отобразить текущие данные
    public void setData() {
    }

    // отобразить переданные данные
    public void setDocument(Document doc) {
    }

    // инициализация панели и отложенных объектов
    public void init(String module, int mid) {
        // The module must be stored before the loop, because addInitable checks this field to
        // decide between queuing and running at once.
        this.module = module;
        setModuleId(mid);        

        // Queued entries stay in the set after this loop, so a second init call initialises them
        // again with the new module and id; null entries are skipped.
        if (this.initable!=null)
            for (Initable init : this.initable)
                if (init!=null)
                    init.init( module, mid );
    }

    protected void getModuleDoc(Class<?> cs) {
        // The document is cached in ClientSetup under rb_name, so panels sharing a resource name
        // load the XML only once. Only a non-null result from ClientUtils is stored, so a missing
        // document is looked up again by the next panel.
        this.moduleDoc = (Document)ClientSetup.getInstance().getObject( this.rb_name );            
        if (this.moduleDoc==null) {
            this.moduleDoc = ClientUtils.getModuleDoc( cs );
            if (this.moduleDoc!=null) {
                ClientSetup.getInstance().putObject( this.rb_name, this.moduleDoc );
            }
        }
    }

    public Document getDocument(Request request) {
        return TransferManager.getDocument( request );
    }
    
    protected byte[] getBytes(Request request) {
        return TransferManager.getBytes( request );
    }
    
    protected InputStream getInputStream(Request request) {
        return TransferManager.getInputStream( request );
    }
    
    protected TransferData.HTTPDataSource getDataSource(Request request) {
        return TransferManager.getDataSource( request );
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAttr(String name, Object attr) {
        getAttrs().put(name, attr);
    }

    public Map<String, Object> getAttrs() {
        // Lazy creation lets setAttr and external callers share one map without a null check.
        if (this.attrs == null) {
            this.attrs = new HashMap<>();
        }
        return this.attrs;
    }

    public void setContractId(int cid) {
        this.contractId = cid;
    }

    public int getContractId() {
        return this.contractId;
    }

    public ClientSetup getSetup() {
        return this.setup;
    }

    public void setSetup(ClientSetup setup) {
        this.setup = setup;
    }

    public String getModule() {
        return this.module;
    }

    protected void openHelp(String id) {
    	HelpViewer ev = new HelpViewer(BGClientBase.getFrame(), id);
        ev.setVisible(true);
    }

    protected void setOpenContractsToList(JList<ListItem> contract) {
        ContractTabbedPane pane = BGClientBase.getFrame().getTabbedPane();
        DefaultListModel<ListItem> model = new DefaultListModel<>();
        // Every tab is cast to BGTabPanel, so the tabbed pane is expected to contain only such
        // panels.
        for (int i = 0; i < pane.getComponentCount(); i++) {
            BGTabPanel panel = (BGTabPanel)pane.getComponent(i);
            String tid = panel.getTabId();
            if (tid.startsWith("contract_")) {
            	ListItem item = new ListItem(panel.getTabTitle());
                // The prefix "contract_" is nine characters, so a tab id "contract_125" gives
                // "125" for both the id and cid attributes.
                item.setAttribute("id", tid.substring(9));
                item.setAttribute("cid", tid.substring(9));
                model.addElement(item);
            }
        }
        contract.setModel(model);
    }

    protected void openContract(int cid) {
        ContractTabbedPane tabs = BGClientBase.getFrame().getTabbedPane();
        tabs.addTab(new ContractEditor(cid));
    }

    protected void openContract(int cid, String panel) {
    	ContractEditor editor = new ContractEditor(cid);
        ContractTabbedPane tabs = BGClientBase.getFrame().getTabbedPane();
        // addTab may return an editor already open for this contract instead of the new one, so
        // the returned editor is the one whose tab is chosen.
        editor = (ContractEditor)tabs.addTab(editor);
        editor.chooseTab(panel);
    }

    protected void openContract(int cid, String panel, Object param) {
    	ContractEditor editor = new ContractEditor(cid, panel);
        ContractTabbedPane tabs = BGClientBase.getFrame().getTabbedPane();
        ContractEditor tmp = (ContractEditor)tabs.addTab(editor);

        // When the contract is already open, tmp is the existing editor and the freshly built one
        // is dropped. The parameter is then passed to the panel of the visible editor.
        if (editor != tmp) {
            editor = tmp;
        }

        ContractPanel pane = editor.chooseTab(panel);
        pane.setParameter(param);
    }

    protected void openContract(BGTable table, String cid) {
        // The third argument is the column holding the contract id. A null result means nothing
        // usable was selected, and the user sees the prompt text.
        String id = ClientUtils.getRowId(table, "Выберите договор", cid);
        if (id != null) {
            // Unparsable text becomes -1, so only ids of 1 or more open a contract; "abc" and "0"
            // are both ignored.
            int n = Utils.parseInt(id, -1);
            if (n > 0) {
                openContract(n);
            }
        }
    }

    /**
     * The four item operations below default to an "operation unavailable" error; subclasses that
     * support an operation override the matching method.
     */
    public void newItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    public void copyItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    public void editItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    public void deleteItem() {
        ClientUtils.showErrorMessageDialog("Операция недоступна");
    }

    public void actionPerformed(ActionEvent e) {
        // Unknown commands are ignored. "refresh" reloads the view through setData rather than
        // through a separate method.
        String command = e.getActionCommand();

        if ("newItem".equals(command)) {
            newItem();
        } else if ("copyItem".equals(command)) {
            copyItem();
        } else if ("editItem".equals(command)) {
            editItem();
        } else if ("deleteItem".equals(command)) {
            deleteItem();
        } else if ("refresh".equals(command)) {
            setData();
        }
    }
    
    /**
     * Добавляет объект, который нужно проинициализировать при инициализации самой панели.
     */
    public void addInitable(Initable init)
    {
        // setup is assigned in the constructors, so in practice the queue is used until init has
        // set the module. After that the object is initialised immediately with the current module
        // and id.
        if (this.setup==null || this.module==null) {
            if (this.initable==null)
                this.initable = new HashSet<>();
            this.initable.add( init );
        } else {
            init.init( this.module, getModuleId() );
        }    
    }
    
    /**
     * The dialog is disposed on every path: after a blank choice, after the request, and when the
     * dialog is cancelled.
     */
    public void transferToContract(final String command, final String cid_param_name, final String cid_value) {
        DialogContractSelect ids = new DialogContractSelect( true, true, getContractId() );
        ids.setTitle("Выберите договор для переноса");            
        if ( ids.showDialog() == "ok" ) {
            String cid_to = ids.getSingleId();
            if ( Utils.isBlankString( cid_to ) ) {
                ClientUtils.showErrorMessageDialog("Не выбран договор");
                ids.dispose();
                return;
            }                

            // The server receives the source contract as contractId, the target as cid_to, and the
            // caller's own key/value pair identifying the row being moved.
            Request request = new Request();
            request.setModule( this.module );
            request.setAction( command );
            request.setModuleId( getModuleId() );
            request.setContractId( getContractId() );
            request.setAttribute("cid_to", cid_to);
            request.setAttribute(cid_param_name, cid_value);
            Document doc = getDocument( request );
            // The view is refreshed only when the response status is accepted, so a failed
            // transfer leaves the displayed data unchanged.
            if (ClientUtils.checkStatus( doc )) {
                setData();
            }
        }
        ids.dispose();
    }
    
    public void wrapToContract(final String command, final String cid_param_name, final String cid_value) {
        // Same flow as transferToContract, with a start date also required from the dialog.
        DialogContractAndDateSelect ids = new DialogContractAndDateSelect( getContractId() );
        ids.setTitle("Выберите договор и дату для переноса");            
        if ( ids.showDialog() == "ok" ) {
            String cid_to = ids.getSingleId();
            String from_date = ids.getDateString();
            if ( Utils.isBlankString( cid_to ) ) {
                ClientUtils.showErrorMessageDialog("Не выбран договор");
                ids.dispose();
                return;
            }
            
            // Both the target contract and the date must be non-blank; each missing value gets its
            // own error message before any request is sent.
            if (Utils.isBlankString( from_date )) {
                ClientUtils.showErrorMessageDialog("Не выбрана дата");
                ids.dispose();
                return;
            }

            Request request = new Request();
            request.setModule( this.module );
            request.setAction( command );
            request.setModuleId( getModuleId() );
            request.setContractId( getContractId() );
            request.setAttribute("cid_to", cid_to);
            // from_date is sent exactly as the dialog formats it, next to cid_to and the caller's
            // row key.
            request.setAttribute("from_date", from_date);
            request.setAttribute(cid_param_name, cid_value);
            Document doc = getDocument( request );
            if (ClientUtils.checkStatus( doc )) {
                setData();
            }
        }
        ids.dispose();
    }
    
    protected JPopupMenu createPopupMenu( final BGTable table ) {
        JPopupMenu result = new JPopupMenu();
        // The menu opens only on a single right click, at the click position inside the table. The
        // caller fills it, for example with the init*Popup methods.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
                    result.show( table, e.getX(), e.getY() );
                }
            }
        });
        return result;        
    }
    
    protected void initTransferContractPopup( final JPopupMenu popupMenu,
                                              final BGTable table,
                                              final String command,
                                              final String cid_column_name,
                                              final String cid_param_name ) {
        JMenuItem transferItem = new JMenuItem("Перенести на другой договор");
        popupMenu.add( transferItem );
        transferItem.addActionListener(e -> {
            // The value comes from the cid_column_name column of the selected row; with a null
            // prompt the getRowId call is given no message text, and a null result leaves the menu
            // item doing nothing.
            String cid_value = ClientUtils.getRowId( table, null, cid_column_name );
            if (cid_value!=null)
                transferToContract(command, cid_param_name, cid_value);
        });    
    }
    
    protected void initTransferContractPopup( final JPopupMenu popupMenu,
                                              final BGUTable table,
                                              final String command,
                                              final String cid_column_name,
                                              final String cid_param_name ) {
        JMenuItem transferItem = new JMenuItem("Перенести на другой договор");
        popupMenu.add( transferItem );
        transferItem.addActionListener(e -> {
            // This variant ignores cid_column_name and reads the "id" column of the selected row
            // from the table model.
            String cid_value = ((BGTableModel)(table.getModel())).getValueFromSelectedRow("id");
            if (cid_value!=null)
                transferToContract(command, cid_param_name, cid_value);
        });    
    }
    
    protected void initWrapContractPopup( final JPopupMenu popupMenu,
                                          final BGTable table,
                                          final String command,
                                          final String cid_column_name,
                                          final String cid_param_name ) {
        JMenuItem wrapItem = new JMenuItem("Перенести на другой договор с даты");
        popupMenu.add( wrapItem );
        wrapItem.addActionListener(e -> {
            // The row key is read from cid_column_name and passed on as the value of the
            // cid_param_name request attribute.
            String cid_value = ClientUtils.getRowId( table, null, cid_column_name );
            if (cid_value!=null)
                wrapToContract(command, cid_param_name, cid_value);
        });    
    }
    
    protected void initWrapContractPopup( final JPopupMenu popupMenu,
                                          final BGUTable table,
                                          final String command,
                                          final String cid_column_name,
                                          final String cid_param_name ) {
        JMenuItem wrapItem = new JMenuItem("Перенести на другой договор с даты");
        popupMenu.add( wrapItem );
        wrapItem.addActionListener(e -> {
            // As in the other BGUTable variant, the value is taken from the model's "id" column.
            String cid_value = ((BGTableModel)(table.getModel())).getValueFromSelectedRow("id");
            if (cid_value!=null)
                wrapToContract(command, cid_param_name, cid_value);
        });    
    }

    public ClientContext getKernelContext()
    {
        // A new context is built on each call for module "kernel" with module id 0 and this
        // panel's contract id.
        return new ClientContext( "kernel", 0, getContractId(), null );
    }
    
    /** 
     * Метод возвращает контекст для использования.
     * Если текущий компонент содержится в другой панели, то возвращается контекст родительского объекта.
     * Иначе берётся текущий контекст, а при его отсутствии создаётся новый.
     */
    public ClientContext getContext()
    {
    	if( context != null )
    		return context;
    			
        // The walk stops at the first enclosing AbstractBGUPanel or BGPanel, so nested panels
        // share their outermost provider's context. Calling this before the panel is added to a
        // container skips the parent lookup and caches the global or new context.
        Container cont = this;
        while( ( cont = cont.getParent() ) != null )
        {
            if( cont instanceof AbstractBGUPanel )
            {
            	context = (ClientContext)( (AbstractBGUPanel)cont ).getContext();
                return context;
            }
            
            if( cont instanceof BGPanel )
            {
            	context = ( (BGPanel)cont ).getContext();
            	return context;
            }
        }
        
        // With no suitable parent, the globally available context is used when present; otherwise
        // one is built from this panel's own module, ids, resource name and document.
        context = ClientContext.get();
        
        if( context == null )
        	context = new ClientContext( module, getModuleId(), getContractId(), rb_name, moduleDoc );
        
        return context;
    }
    
    /**
     * Возвращает EMail для отправки.
     */
    protected String getUserEmail( String cntx ) {
        List<String> email = setup.getUserEmail( cntx );        
        // The stored addresses are joined with commas into a single string for display or editing.
        return Utils.toString( email, "," );
    }

    /**
     * Сохраняет EMail для отправки.
     */
    protected void saveUserEmail( String cntx, String email ) {
        // The string is turned into a list with Utils.toList before it is stored under the given
        // context key.
        setup.saveUserEmail( cntx, Utils.toList( email ) );    	
    }
    
    /**
     * Установить контекст для панели.
     */
    public void setContext(ClientContext context)
    {
    	// Setting a context here bypasses the parent lookup in getContext, because a non-null
    	// cached value is returned first.
    	this.context = context;
    }

	public int getModuleId()
	{
		return moduleId;
	}

	public void setModuleId(int moduleId)
	{
		this.moduleId = moduleId;
	}

	public String getRbName()
	{
		return rb_name;
	}
}
