/*
 * Builds a module configuration screen from panels whose class names come from a resource bundle,
 * shown either as draggable tabs or as a list on the left that switches cards on the right.
 * initPanel must be called first: it stores the prefix and context, picks the container, calls
 * jbInit, then adds one ServiceConfigPane per configured tab. Each pane creates its real panel
 * through a SwingWorker, the first tab synchronously and the rest in the background. Selection
 * changes go through jTabbedPane_stateChanged, which runs setData once per pane and records it in
 * settedComponents. performAction, getTab and selectTab reach the loaded inner panel through
 * ServiceConfigPane.get.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.GroupParent;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class BGServiceConfig
    extends BGUTabPanel
    implements GroupParent
{
    /**
     * A BGDraggableTabbedPane in tabbed mode, otherwise a JPanel driven by the CardLayout; addTab
     * fills it only with ServiceConfigPane children.
     */
    private JComponent tabPane;
    /**
     * Non-null only in list mode, where the list listener uses it to show the card named by the
     * selected title.
     */
    private CardLayout layout;
    private boolean tabbed;

    @Override
	public ClientContext getContext()
    {
        return ctx;
    }

    /**
     * list and listData are null in tabbed mode; listData gets one IdTitle(0, title) per added
     * tab, in the same order the panes go into tabPane, so a list index equals a component index.
     */
    private BGUList<IdTitle> list;
    private List<IdTitle> listData;
    private ClientContext ctx;
    private String prefix;
    private Object closeObject;
    /**
     * Components whose data was already loaded by setData, so reselecting a tab does not reload
     * it; a "refresh" through performAction also marks the pane.
     */
    private Set<Component> settedComponents = new HashSet<>();

    /**
     * Placeholder with a GridLayout that receives the real configuration panel once its worker
     * finishes.
     */
    public class ServiceConfigPane
        extends JPanel
    {
        /**
         * volatile because it can be assigned both by get() on the caller's thread and by setPanel
         * when the worker completes.
         */
        private volatile JPanel panel;
        private String tabIndex;
        private SwingWorker<JPanel, Object> worker;

        /**
         * With run true, worker.run() computes the panel on the calling thread before the
         * constructor returns; with run false, execute() loads it on a background thread.
         */
        private ServiceConfigPane(String tabIndex, final String className, boolean run)
        {
            super(new GridLayout());
            this.tabIndex = tabIndex;
            ClientContext ctx = getContext();

            this.worker = new BGSwingWorker<JPanel, Object>(ctx)
            {
                @Override
                protected JPanel doInBackgroundImpl()
                    throws Exception
                {
                    // The constructor taking a ClientContext is tried first; any failure there is
                    // swallowed and the no-argument constructor is used instead.
                    Class[] constructorSignature = {ClientContext.class};

                    JPanel panel = null;
                    try
                    {
                        Class clazz = Class.forName(className);
                        try
                        {
                            panel = (JPanel)clazz
                                .getConstructor(constructorSignature).newInstance(ctx);
                        }
                        catch (Exception e)
                        {
                        }

                        if (panel == null)
                        {
                            panel = (JPanel)Class.forName(className).getConstructor().newInstance();
                        }

                        // A BGUTabPanel gets this configuration's tab id and the title "config"; a
                        // BGTabPanel is initialised with the context's module and module id.
                        if (panel instanceof BGUTabPanel)
                        {
                            BGUTabPanel bgPanel = (BGUTabPanel)panel;
                            bgPanel.setTabId(getTabId());
                            bgPanel.setTabTitle("config");
                        }
                        else if (panel instanceof BGTabPanel)
                        {
                            BGTabPanel bgPanel = (BGTabPanel)panel;
                            bgPanel.init(ctx.getModule(), ctx.getModuleId());
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Any exception while loading leaves panel null, so the worker's result is
                    // null and the message names the class.
                    if (panel == null)
                    {
                        System.err.println("Class not found: " + className);
                    }

                    return panel;
                }

                // Inside the anonymous worker, get() is the worker's own SwingWorker.get, so the
                // computed panel is placed into this pane.
                protected void doneImpl()
                {
                    try
                    {
                        setPanel(get());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            if (run)
            {
                worker.run();
            }
            else
            {
                worker.execute();
            }
        }

        private void setPanel(JPanel panel)
        {
            this.panel = panel;
            add(panel);
            updateUI();
        }

        /**
         * Returns the loaded panel, blocking on the worker until loading finishes if setPanel has
         * not run yet; returns null if the worker failed or was interrupted.
         */
        public JPanel get()
        {
            try
            {
                if (this.panel == null)
                {
                    this.panel = worker.get();
                }
                return this.panel;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        public String getTabIndex()
        {
            return tabIndex;
        }
    }

    /**
     * Must run before the panel is used; tabbed chooses between draggable tabs and the
     * list-plus-cards layout.
     */
    public void initPanel(final String prefix, final ClientContext ctx, final String tabId,
            final boolean tabbed)
    {
        this.prefix = prefix;
        this.ctx = ctx;
        this.tabbed = tabbed;

        // The tab id is set before the workers start because each loaded BGUTabPanel copies it
        // through getTabId.
        setTabId(tabId);

        if (tabbed)
        {
            this.list = null;
            this.listData = null;
            this.layout = null;
            this.tabPane = new BGDraggableTabbedPane();
        }
        else
        {
            this.list = new BGUList<IdTitle>();
            this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.listData = new ArrayList<IdTitle>();
            this.layout = new CardLayout();
            this.tabPane = new JPanel(layout);
        }

        try
        {
            // jbInit runs after the container exists and before tabs are read, since it sets the
            // tabbed pane's key used for the saved tab order below.
            jbInit();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // "module.title" is used only when no title was set earlier.
        ResourceBundle rb = ResourceBundle.getBundle(getContext().getResourceBundleName());
        try
        {
            if(getTabTitle() == null)
            {
                setTabTitle(rb.getString("module.title"));
            }
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // i counts tabs added so far; only the first tab added (i == 1) is built synchronously, so
        // it is ready at once.
        int i = 1;
        String moduleTab = null;
        try
        {
            moduleTab = rb.getString(prefix + ".tab");
        }
        catch (Exception e)
        {
        }

        // Without a "<prefix>.tab" key, numbered tabs 1, 2, 3 are added until one is missing; if
        // "<prefix>.tab.4.title" is absent, three tabs result.
        if (moduleTab == null)
        {
            while (addTab(prefix, i == 1, rb, String.valueOf(i)))
            {
                i++;
            }
        }
        else
        {
            // Otherwise the key holds space-separated tab indices, for example "1 3 5", added in
            // that order.
            List<String> tabsList = new ArrayList<String>();
            for (String tabIndex : moduleTab.split(" "))
            {
                tabsList.add(tabIndex);
            }

            // A saved user order is looked up only in tabbed mode, under the key jbInit assigned.
            String userTabOrder = tabPane instanceof BGDraggableTabbedPane
                ? ClientSetup.getInstance().getUserConfig().get(
                    ((BGDraggableTabbedPane)tabPane).getKey())
                : null;
            // Saved order wins for known indices and the rest keep configured order: configured "1
            // 3 5" with saved "5 9 1" gives 5, 1, 3; unknown 9 is dropped and repeats are ignored
            // because matched indices are removed from tabsList.
            if (userTabOrder != null)
            {
                List<String> list = new ArrayList<String>();
                for (String tabIndex : userTabOrder.split(" "))
                {
                    if (tabsList.contains(tabIndex))
                    {
                        list.add(tabIndex);
                        tabsList.remove(tabIndex);
                    }
                }

                list.addAll(tabsList);
                tabsList = list;
            }

            // A tab that fails to load is skipped without stopping the loop, and i advances only
            // on success, so the first successful tab is the synchronous one.
            for (String tabIndex : tabsList)
            {
                if (addTab(prefix, i == 1, rb, tabIndex))
                {
                    i++;
                }
            }
        }

        if (this.list != null)
        {
            this.list.setData(listData);
            if (listData.size() > 0)
            {
                // Selecting the first entry happens before the listener is attached, so it does
                // not trigger setData.
                this.list.setSelectedIndex(0);
            }
            this.list.addListSelectionListener
            (
                new ListSelectionListener()
                {
                    @Override
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // Card names are the tab titles, because addTab passes the title as the
                        // constraint to the CardLayout container.
                        layout.show(tabPane, list.getSelectedValue().getTitle());
                        jTabbedPane_stateChanged(getSelected());
                    }
                }
            );
        }

        if (tabPane instanceof BGDraggableTabbedPane)
        {
            ((JTabbedPane)tabPane).addChangeListener
            (
                new ChangeListener()
                {
                    @Override
                    public void stateChanged(ChangeEvent e)
                    {
                        Component component = ((JTabbedPane)tabPane).getSelectedComponent();
                        jTabbedPane_stateChanged(component);
                    }
                }
            );
        }

        addHierarchyListener(
            new HierarchyListener()
            {
                @Override
                public void hierarchyChanged(HierarchyEvent e)
                {
                    // Only events whose flags equal SHOWING_CHANGED and whose changed component is
                    // visible move the focus into the selected tab.
                    if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED
                        && e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED
                        && e.getChanged().isVisible())
                    {
                        shownNotify();
                    }
                }
            });
    }

    /**
     * In tabbed mode the action goes to the selected tab's panel: a BGUPanel gets performAction,
     * anything else is cast to ServiceConfigTabbedPanel and gets an ActionEvent with the action as
     * command.
     */
    @Override
    public boolean performAction(String action)
    {
        if (tabbed)
        {
            ServiceConfigPane serviceConfigPane =
                (ServiceConfigPane)((JTabbedPane)tabPane).getSelectedComponent();

            Component current = serviceConfigPane.get();
            if (current instanceof BGUPanel)
            {
                boolean result = ((BGUPanel)current).performAction(action);
                if ("refresh".equals(action))
                {
                    // Marking the pane after a refresh stops jTabbedPane_stateChanged from loading
                    // its data again.
                    settedComponents.add(serviceConfigPane);
                }
                return result;
            }

            ((ServiceConfigTabbedPanel)current).actionPerformed(new ActionEvent("", 0, action));
            return true;
        }
        else
        {
            // In list mode the CardLayout keeps only the current card visible, so the first
            // visible child is the selected tab.
            int size = tabPane.getComponentCount();
            for (int i = 0; i < size; i++)
            {
                Component current = tabPane.getComponent(i);
                if (current.isVisible())
                {
                    current = ((ServiceConfigPane)current).get();
                    if (current instanceof BGUPanel)
                    {
                        return ((BGUPanel)current).performAction(action);
                    }

                    ((ServiceConfigTabbedPanel)current).actionPerformed(new ActionEvent("", 0, action));
                    return true;
                }
            }
        }

        // Reached only in list mode when no card is visible.
        return super.performAction(action);
    }

    @Override
    protected void shownNotify()
    {
        Component c = getSelected();
        if (c != null)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(c);
        }
    }

    /**
     * Reads "<prefix>.tab.<index>.title" and ".class"; with prefix "x" and index "2" the keys are
     * "x.tab.2.title" and "x.tab.2.class". A missing key returns false and adds nothing.
     */
    private boolean addTab(String prefix, boolean run, ResourceBundle rb, String tabIndex)
    {
        boolean flag = true;
        prefix = prefix + ".tab." + tabIndex + ".";
        try
        {
            String title = rb.getString(prefix.concat("title"));
            String className = rb.getString(prefix.concat("class"));

            ServiceConfigPane pane = new ServiceConfigPane(tabIndex, className, run);
            // The title is both the tab caption in tabbed mode and the card name in list mode.
            tabPane.add(pane, title);

            // listData is updated after tabPane, so an exception from add leaves both without the
            // entry.
            if (listData != null)
            {
                listData.add(new IdTitle(0, title));
            }
        }
        catch (MissingResourceException ex)
        {
            flag = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Tabbed mode keys the draggable pane by module, module id and this class name, which
     * identifies the saved tab order; list mode builds a split pane with the list left and the
     * cards right.
     */
    @Override
    protected void jbInit()
    {
        if (tabbed)
        {
            setLayout(new BorderLayout());
            add(tabPane, BorderLayout.CENTER);

            ((BGDraggableTabbedPane)tabPane).setKey("BGDraggableTabbedPane:" + getContext().getModule() + ":" +
                getContext().getModuleId() + ":" + BGServiceConfig.class.getName());
        }
        else
        {
            BGSplitPane splitPane = new BGSplitPane();
            setLayout(new BorderLayout());
            add(splitPane, BorderLayout.CENTER);
            splitPane.setLeftComponent(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(list)));
            splitPane.setRightComponent(tabPane);

            ActionMap actionMap = getActionMap();
            actionMap.put("tab.current.switch.next", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // Moves to the next entry and wraps from the last to the first: with 3 items,
                    // index 2 becomes 0. On an empty list idx ends at 0, which fails the size
                    // check, so nothing is selected.
                    int idx = list.getSelectedIndex();
                    idx ++;
                    if (idx >= list.getModel().getSize()) {
                        idx = 0;
                    }

                    if (idx < list.getModel().getSize()) {
                        list.setSelectedIndex(idx);
                    }
                }
            });
            actionMap.put("tab.current.switch.prev", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // Moves to the previous entry and wraps from the first to the last: with 3
                    // items, index 0 becomes 2.
                    int idx = list.getSelectedIndex();
                    idx --;
                    if (idx < 0) {
                        idx = list.getModel().getSize() - 1;
                    }

                    if (idx < list.getModel().getSize()) {
                        list.setSelectedIndex(idx);
                    }
                }
            });

            // Alt+] and Alt+[ work while any component inside this panel has focus.
            InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.next");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.prev");
        }
    }

    /**
     * Loads data into the selected tab by type: ServiceConfigTabbedPanel gets setData, BGUTabPanel
     * gets onOpening, otherwise a "refresh" action from its action map is fired, or
     * AbstractBGUPanel gets performAction("refresh"). get() may block until the panel is loaded.
     */
    public void setData()
    {
        Component component = getSelected();

        JPanel panel = ((ServiceConfigPane)component).get();
        if(panel instanceof ServiceConfigTabbedPanel)
        {
            ((ServiceConfigTabbedPanel)panel).setData();
        }
        else if (panel instanceof BGUTabPanel)
        {
            BGUTabPanel bguTabPanel = (BGUTabPanel)panel;
            bguTabPanel.onOpening();
        }
        else if (panel != null)
        {
            Action refresh = panel.getActionMap().get("refresh");
            if (refresh != null)
            {
                refresh.actionPerformed(new ActionEvent(this, 0, "refresh"));
            }
            else if (panel instanceof AbstractBGUPanel)
            {
                ((AbstractBGUPanel)panel).performAction("refresh");
            }
        }
    }

    /**
     * Returns the selected tab in tabbed mode, or the visible card in list mode; null if there is
     * no container or no visible card.
     */
    private Component getSelected()
    {
        if (tabPane != null)
        {
            if (tabPane instanceof JTabbedPane)
            {
                return ((JTabbedPane)tabPane).getSelectedComponent();
            }
            else
            {
                int size = tabPane.getComponentCount();
                for (int i = 0; i < size; i++)
                {
                    Component c = tabPane.getComponent(i);
                    if (c.isVisible())
                    {
                        return c;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Loads data only while this panel is visible and only once per pane.
     */
    private void jTabbedPane_stateChanged(Component component)
    {
        if (isVisible() && !settedComponents.contains(component))
        {
            setData();
            settedComponents.add(component);
        }
    }

    /**
     * Matches by exact class name, so subclasses are not found; only tabbed mode is searched, so
     * list mode always returns null. Each pane is resolved with get(), which may wait for loading.
     */
    public BGUPanel getTab(Class<?> clazz)
    {
        BGUPanel result = null;

        if (tabPane instanceof JTabbedPane)
        {
            JTabbedPane tabPane = (JTabbedPane)this.tabPane;

            int tabCount = tabPane.getTabCount();
            for (int i = 0; i < tabCount; i++)
            {
                Component comp = tabPane.getComponentAt(i);

                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }

                if (comp != null && comp.getClass().getName().equals(clazz.getName()))
                {
                    result = (BGUPanel)comp;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Searches both modes by exact class name and returns the first match, or null.
     */
    public ServiceConfigTabbedPanel getTab(String className)
    {
        ServiceConfigTabbedPanel result = null;

        if (tabPane instanceof JTabbedPane)
        {
            JTabbedPane tabPane = (JTabbedPane)this.tabPane;

            int tabCount = tabPane.getTabCount();
            for (int i = 0; i < tabCount; i++)
            {
                Component comp = tabPane.getComponentAt(i);

                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }

                if (comp != null && comp.getClass().getName().equals(className))
                {
                    result = (ServiceConfigTabbedPanel)comp;
                    break;
                }
            }
        }
        else
        {
            int size = tabPane.getComponentCount();
            for (int i = 0; i < size; i++)
            {
                Component comp = tabPane.getComponent(i);
                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }
                if(comp != null && comp.getClass().getName().equals(className))
                {
                    result = (ServiceConfigTabbedPanel)comp;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * In list mode the component index is used as the list index, which holds because addTab
     * appends to tabPane and listData in the same order.
     */
    public void selectTab(String className)
    {
        if (tabPane instanceof JTabbedPane)
        {
            JTabbedPane tabPane = (JTabbedPane)this.tabPane;

            int tabCount = tabPane.getTabCount();
            for (int i = 0; i < tabCount; i++)
            {
                Component comp = tabPane.getComponentAt(i);

                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }

                if (comp != null && comp.getClass().getName().equals(className))
                {
                    tabPane.setSelectedIndex(i);
                    return;
                }
            }
        }
        else
        {
            int size = tabPane.getComponentCount();
            for (int i = 0; i < size; i++)
            {
                Component comp = tabPane.getComponent(i);

                if (comp instanceof ServiceConfigPane)
                {
                    comp = ((ServiceConfigPane)comp).get();
                }
                if (comp != null && comp.getClass().getName().equals(className))
                {
                    list.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setCloseObject(Object closeObject)
    {
        this.closeObject = closeObject;
    }

    /**
     * An AbstractActionTabbedConfig set through setCloseObject decides whether closing proceeds,
     * otherwise the superclass does; either way this panel is then registered with ClosedTabs,
     * even when the result is false.
     */
    @Override
    public boolean onClosing()
    {
        boolean result = true;
        if (closeObject instanceof AbstractActionTabbedConfig)
        {
            result = ((AbstractActionTabbedConfig)closeObject).onClosing();
        }
        else
        {
            result = super.onClosing();
        }
        ClosedTabs.getInstance().put(BGServiceConfig.this);
        return result;
    }
}
