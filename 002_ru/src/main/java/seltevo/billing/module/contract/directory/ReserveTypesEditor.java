/*
 * Shows reserve types in a table with id, used-flag and title columns, and edits them in a dialog
 * with a name field and a "used" checkbox. setData loads the rows from the context directory for
 * ReserveType, and the dialog saves through that same directory and then calls setData. Deletion
 * also goes through the directory, but afterwards reloads with refresh, which asks ReserveService
 * for reserveTypeList(false) instead. A double click on a row opens the editor, as editItem does.
 */
package seltevo.billing.module.contract.directory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.common.client.table.BGTableModel;

public class ReserveTypesEditor extends BGPanel
{
	/**
	 * Shared by the table, editItem and deleteItem, which all read the selected row from it.
	 */
	protected ReserveTypeTableModel model = new ReserveTypeTableModel();

	public ReserveTypesEditor() {
		try {
			jbInit();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	private void jbInit() throws Exception
	{
		BGUTable table = new BGUTable(model);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);

				if (e.getClickCount() == 2) {
					editItem();
				}
			}
		});

		setLayout(new GridBagLayout());

		add(new JScrollPane(
			table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
	}

	/**
	 * Reloads from ReserveService rather than the directory, passing false as is, and lets a
	 * BGException reach the caller instead of showing it.
	 */
	protected void refresh() throws BGException
	{
		model.setData(getContext().getPort(ReserveService.class).reserveTypeList(false));
	}

	@Override
	public void setData()
	{
		try {
			// Errors from the directory lookup are shown in a dialog, and the table keeps its old
			// rows.
			model.setData(getContext().getDirectory(ReserveType.class).list());
		} catch (BGException ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	@Override
	public void newItem()
	{
		new Editor("Создание типов резервов", new ReserveType()).getDialog().setVisible(true);
	}

	@Override
	public void editItem()
	{
		ReserveType reserveType = model.getSelectedRow();

		if (reserveType != null) {
			new Editor("Редактирование типов резервов", reserveType).getDialog().setVisible(true);
		}
	}

	@Override
	public void deleteItem()
	{
		// The selection is checked before the confirmation and read again for the delete after the
		// dialog closes.
		if (model.getSelectedRow() != null &&
				JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
					"Вы уверены, что хотите удалить выбранный тип резерва ?",
					"", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			try {
				// A BGException from the delete or from the reload is shown; if the delete fails,
				// the reload is skipped.
				getContext().getDirectory(ReserveType.class).delete(model.getSelectedRow().getId());
				refresh();
			} catch (BGException ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	class ReserveTypeTableModel extends BGTableModel<ReserveType>
	{
		public ReserveTypeTableModel()
		{
			super(ReserveTypeTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			// The used column gets 100 for all three size arguments, while the title column gets
			// -1, 150, -1 and a left-aligned renderer.
			addColumn("Используется", 100, 100, 100, "used", true);
			addColumn("Название", -1, 150, -1, "title", true).setTableCellRenderer(
					HorizontalAlignmentTableCellRenderer.LEFT());
		}
	}

	class Editor extends BGEditorDialog<ReserveType>
	{
		protected BGTextField textFieldName = new BGTextField(30);
		protected JCheckBox checkBoxUsed = new JCheckBox("Используется");

		public Editor(String title, ReserveType data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			// The name label, name field and checkbox stack in one column because each uses gridx
			// 0 and gridy RELATIVE.
			panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(textFieldName, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

			panel.add(checkBoxUsed, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

			textFieldName.setText(data.getTitle());
			checkBoxUsed.setSelected(data.isUsed());
		}

		@Override
		public boolean doApply() throws Exception
		{
			// Blank or whitespace-only names are rejected before anything is written to the bean.
			if (textFieldName.getText().trim().length() == 0) {
				ClientUtils.showErrorMessageDialog("Введите наименование");
				return false;
			}

			data.setTitle(textFieldName.getText());
			data.setUsed(checkBoxUsed.isSelected());

			// The update is sent before the reload; if it throws, doApply exits with the exception
			// and super.doApply is not reached.
			ReserveTypesEditor.this.getContext().getDirectory(ReserveType.class).update(data);
			ReserveTypesEditor.this.setData();

			return super.doApply();
		}
	}
}
