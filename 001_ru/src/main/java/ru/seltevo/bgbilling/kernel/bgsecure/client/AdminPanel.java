/*
 * Builds the administration tab for users and rights as a tabbed pane of six sub-panels. The first
 * four share one RoleService port, which is fetched lazily from the client context. The refresh,
 * new, edit and delete toolbar actions hold no logic of their own: each one passes its name to
 * whichever tab is currently selected. Switching tabs refreshes the tab that has just become
 * visible.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.common.client.AbstractBGUPanel;

public class AdminPanel extends BGUTabPanel implements AbstractTabPanel {
    public static final String TAB_ID = "userRight";

    /**
     * Stays null until the first getRoleService call, so the users, roles, kits and action-group
     * panels built in jbInit all receive the same port instance.
     */
    private RoleService roleService = null;
    private JTabbedPane tabbedPane = new JTabbedPane();

    public AdminPanel() {
        super(new ClientContext("admin.bgsecure", 0, 0, ClientUtils.getRBName(AdminPanel.class)),
                TAB_ID,
                "Пользователи и права");
    }

    @Override
    protected void jbInit() throws Exception {
        setLayout( new GridBagLayout() );
        add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // Each getRoleService call after the first returns the cached port rather than asking the
        // context again.
        tabbedPane.add( new UserManager(getRoleService()), "Пользователи");
        tabbedPane.add( new RolePanel(getRoleService()), "Роли" );
        tabbedPane.add( new PermissionKitPanel(getRoleService()), "Наборы ограничений ролей" );
        tabbedPane.add( new BGSActionGroupPanel(getRoleService()), "Группировка действий" );
        tabbedPane.add( new MenuManagerPanel(), "Меню" );
        tabbedPane.add( new UserRightMonitotingPanel(), "Мониторинг" );
        // Every selection change triggers refresh, and refresh reaches only the tab that is now
        // selected.
        tabbedPane.addChangeListener( e -> performAction( "refresh" ) );
        // The listener was added after the tabs, so it did not see the first tab become selected;
        // this explicit call loads the initial tab.
        performAction( "refresh" );
    }

    @Override
    protected void initActions() {
        // Each action casts the selected tab to BGUPanel and calls that tab's action with the same
        // name, so the tab's own handler does the work.
        new AbstractBGUPanel.DefaultAction( this, "refresh", "Обновить" ) {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ((BGUPanel) tabbedPane.getSelectedComponent()).performAction( "refresh" );
            }
        };
        new AbstractBGUPanel.DefaultAction( this, "new", "Добавить" ) {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ((BGUPanel) tabbedPane.getSelectedComponent()).performAction( "new" );
            }
        };
        new AbstractBGUPanel.DefaultAction( this, "edit", "Редактировать" ) {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ((BGUPanel) tabbedPane.getSelectedComponent()).performAction( "edit" );
            }
        };
        new AbstractBGUPanel.DefaultAction( this, "delete", "Удалить" ) {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                ((BGUPanel) tabbedPane.getSelectedComponent()).performAction( "delete" );
            }
        };
    }

    /**
     * The port is resolved through the ClientContext on first use, so the context must already be
     * set before jbInit runs.
     */
    private RoleService getRoleService() {
        if (roleService == null)
            roleService = ((ClientContext) getContext()).getPort(RoleService.class);
        return roleService;
    }
}
