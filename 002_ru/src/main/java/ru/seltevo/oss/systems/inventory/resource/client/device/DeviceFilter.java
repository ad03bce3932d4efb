/*
 * Builds the device search panel: a general tab with identifier, host, type, activity and
 * group-tree criteria, plus an address-attribute tab, and hands the address criterion to callers
 * through getFilters. DeviceFilter owns both tabs and wires its refresh, clear and find actions to
 * them. Find forwards to the owning DevicePanel's refresh action so the device list reloads. The
 * inner DeviceFilterMain stacks its fields in a single GridBag column, then loads the type combo
 * and the group tree in the background and applies them on the Swing thread.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.client.filter.FilterEntityAttrAddressPanel;
import ru.seltevo.oss.kernel.entity.client.filter.FilterPanel;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

public class DeviceFilter<D extends Device<D, T>, T extends DeviceType>
		extends FilterPanel
{
	private final DevicePanel<D, T> devicePanel;

	/**
	 * Only created in jbInit and null before that, yet getFilters and the refresh and clear
	 * actions all dereference it.
	 */
	private FilterEntityAttrAddressPanel addressFilter;
	
	public DeviceFilter(DevicePanel<D, T> devicePanel, ClientContext context)
	{
		super(context);

		this.devicePanel = devicePanel;
	}
	
	/**
	 * Only the address tab contributes a criterion, and only when its getFilter returns non-null,
	 * so an empty address tab gives an empty list.
	 */
	public List<FilterEntityAttr> getFilters()
	{
		List<FilterEntityAttr> result = new ArrayList<>();

		FilterEntityAttr filter;

		filter = addressFilter.getFilter();
		if(filter != null)
		{
			result.add(filter);
		}
	
		return result;
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(e -> addressFilter.performAction("refresh"));

		new BGDefaultAction("clear", "X", e -> {
			mainFilter.clearFilter();
			addressFilter.clearFilter();
		});

		// Ctrl+Enter is bound to this action in jbInit; it calls the owning panel's refresh action
		// and passes the same event along.
		new BGDefaultAction("find", "Найти", e -> devicePanel.getActionMap().get("refresh").actionPerformed(e));
	}

	DeviceFilterMain mainFilter = new DeviceFilterMain();
	
	/**
	 * Checks the given group ids in the tree and expands it so they are visible; any exception is
	 * printed and swallowed rather than passed to the caller.
	 */
	public void setDeviceGroupIds(Set<Integer> ids)
	{
		try
		{
			mainFilter.deviceGroup.setChecked(ids);
			mainFilter.deviceGroup.expand();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void jbInit()
			throws Exception
	{
		super.jbInit();

		addressFilter = new FilterEntityAttrAddressPanel(getEntitySpecAttrMap());

		tabbedPane.addTab("Общее", mainFilter);
		tabbedPane.addTab("Адрес", addressFilter);

		// These bindings apply while focus is anywhere inside this panel; the names "find" and
		// "clear" match the actions registered in initActions.
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "find");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.CTRL_DOWN_MASK), "clear");
	}

	class DeviceFilterMain
			extends BGUPanel
	{
		BGTextField identifier = new BGTextField();
		BGTextField host = new BGTextField();
		BGTextField comment = new BGTextField();

		BGUComboBox<IdTitle> deviceType = new BGUComboBox<>();
		BGUComboBox<IdTitle> deviceActive = new BGUComboBox<>();

		BGUCheckTree<DeviceGroup> deviceGroup = new BGUCheckTree<>(DeviceGroup.class);

		public DeviceFilterMain()
		{
			super(new BorderLayout());
		}

		@Override
		protected void jbInit()
				throws BGException
		{
			JPanel panel = new JPanel(new GridBagLayout());
			BGSwingUtilites.wrapEmptyBorder(panel);

			addFilter(panel, "Идентификатор:", identifier);
			addFilter(panel, "Хост/порт:", host);
			addFilter(panel, "Тип устройства:", deviceType);
			addFilter(panel, "Период действия устройства:", deviceActive);

			// gridx 0 with a RELATIVE gridy puts every label and field in one column, each on its
			// own row below the previous one.
			panel.add(new JLabel("Группы устройства:"),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
			// Only the tree gets weighty 1.0, so it takes up all the extra vertical space.
			panel.add(new JScrollPane(deviceGroup),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(3, 0, 0, 0), 0, 0));

			add(panel, BorderLayout.CENTER);

			List<IdTitle> deviceActiveList =
					new ArrayList<>();

			// Index 0 is the default that clearFilter restores.
			deviceActiveList.add(new IdTitle(0, "Любой"));
			deviceActiveList.add(new IdTitle(1, "Активный"));
			deviceActiveList.add(new IdTitle(2, "Неактивный"));

			deviceActive.setData(deviceActiveList);

			// The directory is read off the Swing thread, and thenSwing applies the finished list
			// on it.
			Async.of(() ->
					{
						// The list is copied into a new ArrayList so that the entries inserted
						// below do not change the directory's own list.
						List<IdTitle> deviceTypeList = new ArrayList<>((getContext()).getDirectory(devicePanel.getDeviceTypeClass()).list());

						int pos = 0;

						// pos advances after each insert, so these entries keep their order ahead
						// of the directory types: in mode 2 the ids start -2, -100, -1, 0, -100,
						// otherwise -1, 0, -100.
						if(devicePanel.mode == 2)
						{
							// тип услуги
							deviceTypeList.add(pos++, new IdTitle(-2, "По типу сервиса"));
							deviceTypeList.add(pos++, new IdTitle(-100, "-----"));
						}

						deviceTypeList.add(pos++, new IdTitle(-1, "---"));    // любой
						deviceTypeList.add(pos++, new IdTitle(0, "Папка"));
						deviceTypeList.add(pos++, new IdTitle(-100, "-----"));

						return deviceTypeList;
					}).thenSwing(deviceTypeList ->
					deviceType.setData(deviceTypeList));

			Async.of(() -> devicePanel.getWs().deviceGroupRoot())
					.thenSwing(root ->
					{
						deviceGroup.setData(root);
						deviceGroup.expand();
					});
		}

		/**
		 * Adds a label row and then a component row; text fields get centered text, and the
		 * component gets weightx 1.0 so it stretches to the panel width.
		 */
		private void addFilter(JPanel panel, String labelText, JComponent component)
		{
			if (component instanceof BGTextField)
			{
				BGTextField tf = (BGTextField) component;
				tf.setHorizontalAlignment(JTextField.CENTER);
			}

			panel.add(new JLabel(labelText),
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(5, 0, 0, 5), 0, 0));
			panel.add(component,
					new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(2, 0, 0, 0), 0, 0));
		}

		public void clearFilter()
		{
			identifier.setText("");
			host.setText("");
			comment.setText("");

			// Index 0 is the first entry built in jbInit: id -2 when devicePanel.mode is 2,
			// otherwise id -1.
			deviceType.setSelectedIndex(0);
			deviceActive.setSelectedIndex(0);

			deviceGroup.setChecked(Collections.emptySet());
			deviceGroup.expand();
		}
	}
}
