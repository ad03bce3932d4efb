/*
 * Puts two monitoring tabs, unregistered actions and action recording, in one container and
 * forwards refresh, new, edit and delete to the tab that is selected, so one set of actions serves
 * both tabs. Changing the selected tab fires refresh, which reloads the tab that has just been
 * shown.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGTabbedPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import ru.seltevo.bgbilling.client.common.BGUPanel;

public class UserRightMonitotingPanel extends BGUPanel {

	private final BGTabbedPane tabbedPane = new BGTabbedPane();

	@Override
	protected void jbInit() throws Exception {

		tabbedPane.add(new UserRightMonitoringUnregPanel(), "Незарегистрированные действия");
		// The recording tab gets this panel's context at construction, but the unregistered tab is
		// built with no argument.
		tabbedPane.add(new UserRightMonitoringRecordPanel(getContext()), "Запись действий");
		// Each tab change reloads the newly selected tab through this panel's own refresh action.
		tabbedPane.addChangeListener(e -> performAction("refresh"));

		setLayout(new GridBagLayout());

		add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	@Override
	protected void initActions() {
		// The selected tab is looked up each time an action runs, so every action goes to the tab
		// that is showing at that moment.
		new DefaultAction("refresh", "Обновить") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
				( (BGUPanel)tabbedPane.getSelectedComponent() ).performAction("refresh");
			}
		};
		new DefaultAction("new", "Новая запись") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
				( (BGUPanel)tabbedPane.getSelectedComponent() ).performAction("new");
			}
		};
		new DefaultAction("edit", "Редактировать запись") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
				( (BGUPanel)tabbedPane.getSelectedComponent() ).performAction("edit");
			}
		};
		new DefaultAction("delete", "Удалить запись") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
			 ( (BGUPanel)tabbedPane.getSelectedComponent() ).performAction("delete");
		}
		};
	}
}
