/*
 * Administration tab that hosts six sub-panels for users, roles, permission kits, action grouping,
 * menus and monitoring in a JTabbedPane. The refresh, new, edit and delete actions each forward
 * their name to whichever tab is selected. Every tab change triggers refresh, and one refresh runs
 * once the tabs are built. The RoleService port is fetched lazily, once, and shared by the first
 * four tabs.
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

/**
 * Панель администрирования.
 */
public class AdminPanel extends BGUTabPanel implements AbstractTabPanel
{
    /**
     * Passed to the superclass constructor as this tab's id.
     */
    public static final String TAB_ID = "userRight";
    
	private RoleService roleService = null;
	private JTabbedPane tabbedPane = new JTabbedPane();
	
	public AdminPanel()
	{
		super(new ClientContext("admin.bgsecure", 0, 0
		        ,ClientUtils.getRBName(AdminPanel.class)), TAB_ID, "Пользователи и права");
	}
	
	@Override
	protected void jbInit() throws Exception
	{
		setLayout( new GridBagLayout() );
		add( tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0) );

		// The first getRoleService call fetches the port, and the later calls reuse the same
		// instance.
		tabbedPane.add( new UserManager(getRoleService()), "Пользователи");
		tabbedPane.add( new RolePanel(getRoleService()), "Роли");
		tabbedPane.add( new PermissionKitPanel(getRoleService()), "Наборы ограничений ролей");
		tabbedPane.add( new BGSActionGroupPanel(getRoleService()), "Группировка действий");
		tabbedPane.add( new MenuManagerPanel(), "Меню");
		tabbedPane.add( new UserRightMonitotingPanel(), "Мониторинг");

		// Refreshing on each tab change shows current data in the newly selected tab. The explicit
		// call below loads the first tab, which no change event covers.
		tabbedPane.addChangeListener( e -> performAction( "refresh" ) );
		
		performAction("refresh");
	}

	@Override
	protected void initActions() {
		// The selected tab must be a BGUPanel or the cast throws, and the same holds for the three
		// actions below.
		new DefaultAction("refresh", "Обновить") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "refresh" );
			}
		};
	
		new DefaultAction("new", "Добавить") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "new" );
			}
		};

		new DefaultAction("edit", "Редактировать") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "edit" );
			}
		};
		
		new DefaultAction("delete", "Удалить") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				((BGUPanel)tabbedPane.getSelectedComponent()).performAction( "delete" );
			}
		};
	}
	
	/**
	 * Lazy lookup with no synchronization. The shown code calls it only from jbInit.
	 */
	private RoleService getRoleService(){
		if (roleService == null){
			roleService = getContext().getPort(RoleService.class);
			
		}
		return roleService;
	}
}
