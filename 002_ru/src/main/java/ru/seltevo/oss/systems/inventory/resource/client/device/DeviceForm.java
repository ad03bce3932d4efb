/*
 * Hosts the device editor as tabbed sub-panels that share one AtomicReference holding the device
 * being edited. jbInit adds the main form and the attribute form, then lets DevicePanel append
 * more tabs into the same pane and panel list. The new and edit actions put a device in the shared
 * reference, send that action name to every panel and open the form. The ok action asks each panel
 * to accept its input, builds the title, saves through DevicePanel and reselects the saved row.
 * Delete acts on the selected row without opening the editor.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.entity.client.EntityAttributesForm;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

class DeviceForm<D extends Device<D, T>, T extends DeviceType>
		extends BGUPanel
{
	private final DevicePanel<D, T> devicePanel;

	private JTabbedPane pane;
	private List<BGUPanel> panels;

	/**
	 * Passed to every tab panel built in jbInit, so they all read and write the same device
	 * instance.
	 */
	private AtomicReference<D> currentRef = new AtomicReference<>();

	public DeviceForm(DevicePanel<D, T> devicePanel, ClientContext context)
	{
		super(new BorderLayout(), context);

		this.devicePanel = devicePanel;

		setName("deviceForm");
	}

	@Override
	protected void jbInit()
	{
		BGSwingUtilites.wrapBorder(this, " Редактор устройства ");

		pane = new JTabbedPane();
		panels = new ArrayList<>();

		addTab("Основное", devicePanel.newMainForm(currentRef));
		addTab("Атрибуты", new EntityAttributesForm((AtomicReference) currentRef, getContext()));

		// Extra tabs go straight into pane and panels without going through addTab, so no mnemonic
		// is set for them here.
		devicePanel.addFormTabs(pane, panels, currentRef);

		add(pane, BorderLayout.CENTER);
	}

	private void addTab(String title, BGUPanel panel)
	{
		panels.add(panel);
		pane.addTab(title, panel);
		// Alt+1, Alt+2, ... switch between tabs
		pane.setMnemonicAt(pane.getComponentCount() - 1, '0' + pane.getComponentCount());
	}

	@Override
	protected void initActions()
	{
		new BGActionNew(e ->
		{
			// A visible form means an edit is already in progress; refusing here stops currentRef
			// from being replaced while it is being edited.
			if(isShowing())
			{
				ClientUtils.showErrorMessageDialog("Редактор устройства уже открыт.");
				return;
			}

			// создание устройства
			currentRef.set(devicePanel.newDevice());

			// режим редактирования
			for(BGUPanel panel : panels)
			{
				panel.performAction("new");
			}

			pane.setSelectedIndex(0);
			performActionOpen();
		});

		new BGActionEdit(e ->
		{
			// редактирование устройства
			if(isShowing())
			{
				ClientUtils.showErrorMessageDialog("Редактор устройства уже открыт.");
				return;
			}

			// The model's root row is never opened for editing.
			if(devicePanel.model.getSelectedRow() == devicePanel.model.getRoot())
			{
				return;
			}

			D selected = devicePanel.model.getSelectedRow();
			if(selected == null)
			{
				return;
			}

			// загрузка устройства
			selected = devicePanel.deviceGet(selected.getId());

			currentRef.set(selected);

			// режим редактирования
			for(BGUPanel panel : panels)
			{
				panel.performAction("edit");
			}

			pane.setSelectedIndex(0);
			performActionOpen();
		});

		new BGActionDelete(e ->
		{
			if (!isEnabled())
			{
				ClientUtils.showErrorMessageDialog("Операция недоступна.");
				return;
			}

			// удаление устройства

			D selected = devicePanel.model.getSelectedRow();
			if (selected == null || selected == devicePanel.model.getRoot())
			{
				ClientUtils.showMessageDialog("Устройство не выбрано");
				return;
			}

			// Any children collection that is not null blocks deletion, even an empty one.
			if (selected.getChildren() != null)
			{
				ClientUtils.showMessageDialog("Сначала удалите дочерние устройства");
				return;
			}

			if (JOptionPane.showConfirmDialog(
					JOptionPane.getRootFrame(), "Вы действительно хотите удалить это устройство?",
					"Подтверждение удаления", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				devicePanel.deviceDelete(selected.getId());

				devicePanel.model.setSelectedRow(selected.getParentId());

				devicePanel.performAction("refresh");
			}
		});

		new DefaultAction("ok", "Сохранить")
		{
			@Override
			public void actionPerformedImpl(ActionEvent e)
					throws Exception
			{
				// This stays null unless one of the panels is a DeviceFormMain; if there are
				// several, the last one wins.
				DeviceType type = null;

				for (BGUPanel panel : panels)
				{
					if (panel instanceof DeviceFormMain)
					{
						type = ((DeviceFormMain) panel).getSelectedDeviceType();
					}
					// If any panel returns false, the save stops here, before the title is built
					// or anything is sent, and the form stays open.
					if (!panel.performAction("ok"))
					{
						return;
					}
				}
				// заполение title устройства
				D device = currentRef.get();
				device.setTitle(Device.generateTitle(device, type));

				// сохранение и закрытие
				int id = devicePanel.deviceUpdate(device);

				devicePanel.performAction("refresh");
				devicePanel.model.setSelectedRow(id);
				performActionClose();
			}
		};
	}
}
