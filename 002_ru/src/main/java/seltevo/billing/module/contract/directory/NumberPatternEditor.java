/*
 * Lists the contract pattern named numbers in a table and lets the user create, edit and delete
 * them through an editor dialog. setData fills the table model from ContractPatternService, which
 * is looked up from the panel context on first use and then kept in a field. deleteItem and the
 * dialog's doApply both go through that service and then call setData again, so the table shows
 * the rows as the service returns them. A double click on a row opens the same editor as editItem,
 * and the dialog enables the index and digit-count fields only while the bean's id is zero or
 * less.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

public class NumberPatternEditor extends BGPanel
{
	/**
	 * Null until the first call to getContractPatternService, which fills it once and returns the
	 * same port from then on.
	 */
	private ContractPatternService contractPatternService = null;
	
	private ContractPatternNamedNumberTableModel model = new ContractPatternNamedNumberTableModel();
	
	public NumberPatternEditor()
	{
		try
		{
			// A failure while building the table is shown in an error dialog instead of
			// propagating, so the panel object is still created.
			jbInit();
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	private void jbInit() throws Exception
	{
		BGUTable table = new BGUTable(model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				// Only a double click opens the editor; single clicks leave the table's normal
				// selection handling alone.
				if (e.getClickCount() == 2) {
					editItem();
				}
			}
		});
		
		setLayout(new GridBagLayout());
		
		// One cell at 0,0 with weights 1.0 on both axes and fill BOTH, so the scroll pane takes
		// all the space in the panel.
		add(new JScrollPane(
			table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
	}
	
	public void setData()
	{
		try {
			// Replaces the whole table content with the service's list; if the call throws,
			// model.setData is never reached, so the previous rows stay and the error is shown.
			model.setData( getContractPatternService().numedNumberPatternList() );
		}
		catch( BGException e )
		{
			ClientUtils.showErrorMessageDialog(e);
		}
	}
	
	@Override
	public void newItem()
	{
		// The dialog works on a new bean that is not in the table, so any id it has is the bean's
		// default.
		new Editor("Создание именнованных номеров шаблонов", new ContractPatternNamedNumber()).getDialog().setVisible(true);
	}
	
	@Override
	public void editItem()
	{
		// Null when no row is selected, in which case nothing happens.
		ContractPatternNamedNumber namedNUmber = model.getSelectedRow();
		if( namedNUmber != null )
			new Editor("Редактирование именнованных номеров шаблонов", namedNUmber).getDialog().setVisible(true);
	}
	
	@Override
	public void deleteItem()
	{
		ContractPatternNamedNumber namedNumber = model.getSelectedRow();
		// The && order means the confirmation is only asked when a row is selected, and only a YES
		// answer deletes.
		if( namedNumber != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
			"Вы уверены, что хотите удалить выбранный именованный порядковый параметр шаблона договоров?", "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION )
		{
			try
			{
				// Deletes by id and then reloads; if the delete throws, setData is skipped and the
				// error is shown instead.
				getContractPatternService().deleteNamedNumber( namedNumber.getId() );
				setData();
			}
			catch( BGException e )
			{
				ClientUtils.showErrorMessageDialog(e);
			}
		}
	}
	
	private ContractPatternService getContractPatternService()
	{
		// The port is requested from the panel context only when the field is still null.
		if( contractPatternService == null )
			contractPatternService = getContext().getPort(ContractPatternService.class);
		
		return contractPatternService;
	}
	
	class ContractPatternNamedNumberTableModel extends BGTableModel<ContractPatternNamedNumber>
	{
		public ContractPatternNamedNumberTableModel()
		{
			super(ContractPatternNamedNumberTableModel.class.getName());
		}
		
		@Override
		protected void initColumns()
		{
			// Each column binds to a bean property by name: title and comment are left-aligned
			// text, index and countNumber are drawn as integers.
			addColumn("Название", -1, 150, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Комментарий", -1, 150, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Индекс", -1, 150, -1, "index", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Кол-во цифр", -1, 150, -1, "countNumber", true, DecimalTableCellRenderer.INTEGER());
		}
	}
	
	class Editor extends BGEditorDialog<ContractPatternNamedNumber>
	{
		private BGTextField fieldName = new BGTextField(50);
		private BGTextField fieldComment = new BGTextField();
		/**
		 * Both numeric fields start at 0; doDialogPanel sets their upper limits and then their
		 * values from the bean.
		 */
		private IntTextField fieldIndex = new IntTextField(0);
		private IntTextField fieldCount = new IntTextField(0);
		
		public Editor( String title, ContractPatternNamedNumber data )
		{
			super(title, data);
		}
		
		@Override
		public void doDialogPanel()
		{
			// Every control uses gridx 0 with gridy RELATIVE, so labels and fields stack in one
			// column in the order they are added: label, field, label, field and so on.
			panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 1, 0, 5), 0, 0));
			panel.add(fieldName, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			
			panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(fieldComment, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			
			panel.add(new JLabel("Индекс:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(fieldIndex, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 15), 0, 0));
			
			panel.add(new JLabel("Кол-во цифр:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(fieldCount, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.5, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 15), 0, 0));
			
			// The index may go up to Integer.MAX_VALUE, while the digit count is capped at 10.
			fieldIndex.setMaxValue(Integer.MAX_VALUE);
			fieldCount.setMaxValue(10);
			
			// Fields are filled from the bean after layout, so the dialog opens showing the item's
			// current values.
			fieldName.setText( data.getTitle() );
			fieldComment.setText( data.getComment() );
			fieldIndex.setValue( data.getIndex() );
			// Index and digit count are read-only for an existing item, so doApply writes back the
			// values loaded from the bean.
			fieldIndex.setEnabled(data.getId() <= 0);
			fieldCount.setValue( data.getCountNumber() );
			fieldCount.setEnabled(data.getId() <= 0);
		}
		
		@Override
		public boolean doApply() throws Exception
		{
			// A name that is empty after trimming is rejected before the bean is touched; for
			// example "   " fails, while " A " passes and is stored with its spaces.
			if( fieldName.getText().trim().length() == 0 )
			{
				ClientUtils.showErrorMessageDialog("Введите наименование");
				return false;
			}
			
			// The title is stored as typed, without trimming.
			data.setTitle( fieldName.getText() );
			data.setComment( fieldComment.getText() );
			// Both numbers are parsed from the field text with Utils.parseInt, so whatever the
			// text fields hold is what gets saved.
			data.setIndex( Utils.parseInt(fieldIndex.getText()) );
			data.setCountNumber( Utils.parseInt(fieldCount.getText()) );
			
			// Saves through the outer panel's service and then reloads its table; an exception
			// from updateNamedNumber leaves doApply before setData runs.
			NumberPatternEditor.this.getContractPatternService().updateNamedNumber(data);
			NumberPatternEditor.this.setData();
			
			return true;
		}
	}
}
