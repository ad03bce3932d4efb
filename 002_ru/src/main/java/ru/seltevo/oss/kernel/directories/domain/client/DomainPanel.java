/*
 * Swing panel that shows domains as a tree table and edits them through the DomainService port.
 * The "refresh" action replaces the whole tree with the result of domainTree(), and every change
 * (Editor save, delete, paste) ends by running it again rather than patching rows locally. Cut and
 * paste share cutSet: cut stores the ids of the selected rows, and paste moves them under the
 * selected row and then empties the set. The Editor dialog copies title and comment into the
 * Domain, saves it, refreshes and reselects the saved id, while performAction maps item-style
 * action names onto these actions.
 */
package ru.seltevo.oss.kernel.directories.domain.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

public class DomainPanel extends BGUPanel 
{
	/**
	 * Holds the ids marked by the last cut, waiting for a paste; being a set, a domain selected
	 * twice is stored once.
	 */
	private final Set<Integer> cutSet = new HashSet<Integer>();
	private DomainTreeTableModel model;
	
    public DomainPanel()
	{
        super(new BorderLayout());

        model = new DomainTreeTableModel();
    }

    protected void jbInit() {	
    	BGUTreeTable table = new BGUTreeTable(model);
    	
    	// Replaces the BorderLayout given to the constructor, so the scroll pane, with BOTH fill
    	// and nonzero weights, fills the panel.
    	setLayout(new GridBagLayout());
    	add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(table)), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.7, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    	
        BGSwingUtilites.handleEdit(table, this);
    }

    protected void initActions() {	
        new DefaultAction("refresh", "Обновить")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception
            {
            	// Reloads the full tree from the server; the other actions call this after a
            	// change instead of editing rows themselves.
            	model.setData(getContext().getPort(DomainService.class).domainTree());
            }
        };
        
        new MenuAction("domain.cut", "Вырезать", ClientUtils.getIcon("cut"))
        {
        	@Override
        	public void actionPerformedImpl(ActionEvent e)
            throws Exception
            {
        		// Clearing before reading the selection means a cut with nothing selected cancels
        		// any earlier cut.
        		cutSet.clear();
        		
        		List<Domain> selectedRows = model.getSelectedRows();
        		if(selectedRows == null) {
        			return;
        		}
        		
        		for (Domain d : selectedRows) {
        			cutSet.add(d.getId());
				}        		
            }
        };
         
        new MenuAction("domain.paste", "Вставить", ClientUtils.getIcon("paste"))
        {
        	@Override
        	public void actionPerformedImpl(ActionEvent e)
            throws Exception
            {
        		Domain parent = model.getSelectedRow();
        		// Paste needs both a target row and at least one cut id; otherwise nothing happens
        		// and the cut set stays for a later paste. Example: cut ids {5, 7}, select domain
        		// 3, then domainMove(3, {5, 7}) runs, the set is cleared and the tree reloads.
        		if(parent != null && cutSet.size() > 0) {
        			getContext().getPort(DomainService.class).domainMove(parent.getId(), cutSet);
        			// Emptying the set stops a second paste from moving the same domains again.
        			cutSet.clear();
        			performAction("refresh");
        		}        		
            }
        };
                
        new DefaultAction("new", "Добавить")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception
            {
            	Domain current = new Domain();
            	// With no selection the new domain keeps the parent id that Domain gives it by
            	// default.
            	Domain parent = model.getSelectedRow();
            	if(parent != null) {
            		current.setParentId(parent.getId());
            	}
            	new Editor("Новый домен", current).getDialog().setVisible(true);
            }
        };
               
        
        new DefaultAction("edit", "Редактировать")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception
            {
            	Domain current = model.getSelectedRow();
            	// Rows with id 0, the id that initColumns gives the domain shown for the root, are
            	// not edited.
            	if(current != null && current.getId() != 0) { 
            		// The dialog starts from the server's current copy rather than the row object
            		// held by the table.
            		current = getContext().getPort(DomainService.class).domainGet(current.getId());
            		new Editor("Редактирование домена", current).getDialog().setVisible(true);
            	}
            }
        };
        
        new DefaultAction("delete", "Удалить")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception
            {
            	Domain current = model.getSelectedRow();
            	// Short-circuit order means the confirmation prompt appears only for a selected
            	// row with a nonzero id.
            	if(current != null && current.getId() != 0 && BGSwingUtilites.confirmDelete("домен", current)) {             	
            		getContext().getPort(DomainService.class).domainDelete(current.getId());
            		performAction("refresh");
            	}
            }
        };
                
    }
    
    /**
     * Maps newItem, editItem and deleteItem to new, edit and delete; any other name goes through
     * unchanged, so performAction("editItem") runs the "edit" action.
     */
    public boolean performAction(String action) {
    	if("newItem".equals(action)) {
    		action = "new";
    	}else if("editItem".equals(action)) {
    		action = "edit";
    	}else if("deleteItem".equals(action)) {
    		action = "delete";
    	}
    	return super.performAction(action);
    }
    
    /**
     * Dialog for one Domain; data is the object passed in, and doApply writes the fields into it
     * before saving.
     */
    class Editor extends BGEditorDialog<Domain> {
    	private BGTextField title = new BGTextField(40);
    	private BGTextArea comment = new BGTextArea(3, 40);
    	public Editor(String title, Domain data) {
    		super(title, data);
    	}
    	
    	@Override
    	public void doDialogPanel() {    		
    		// Labels and fields stack in column 0 through RELATIVE rows; only the comment pane has
    		// weighty 1.0, so it takes any extra height.
    		panel.add(new JLabel("Название"),  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    		panel.add(title,  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
    		panel.add(new JLabel("Комментарий"),  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
    		panel.add(new JScrollPane(comment),  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
    		
    		title.setText(data.getTitle());
    		comment.setText(data.getComment());    		
    	}
    	
    	@Override
    	public boolean doApply()
                throws Exception {
    		
    		// A blank or whitespace-only title stops the save with an error; the title itself is
    		// stored untrimmed, so " Core " keeps its spaces.
    		if (title.getText().trim().length() == 0)
            {
                ClientUtils.showErrorMessageDialog("Введите наименование");
                return false;
            }
    		
    		data.setTitle(title.getText());
    		data.setComment(comment.getText());    		
    		
    		// The id returned by domainUpdate is reselected only after the refresh, so the
    		// selection applies to the reloaded rows.
    		int id = DomainPanel.this.getContext().getPort(DomainService.class).domainUpdate(data);
    		DomainPanel.this.performAction("refresh");
    		model.setSelectedRow(id);
    		
    		return true;
    	}    	
    }
	   
	
	class DomainTreeTableModel extends BGTreeTableModel<Domain> {
		private Icon folder2 = ClientUtils.getIcon("fugue/tree");
		private Icon leaf = ClientUtils.getIcon("fugue/leaf");
		/**
		 * Domain with id 0 and title "Домены" that column 0 shows in place of the model's root
		 * node.
		 */
		private Domain rootDomain;
		public DomainTreeTableModel() {
			super(DomainTreeTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			rootDomain = new Domain();
			rootDomain.setId(0);
			rootDomain.setTitle("Домены");
						
			// The first column returns the whole Domain for its cell, the second reads the
			// "comment" property, and addColumnId appends an id column.
			addColumn("Название", Domain.class, false);
			addColumn("Комментарий", "comment", false);
			addColumnId();
		}
		
		@Override
		public Object getValue(final Domain val, final int column)throws BGException {
			switch (column) {
			case 0:
				// Identity comparison: only the model's own root object is swapped for rootDomain.
				return val == root ? rootDomain :  val;
			default:
				return super.getValue(val, column);
			}
		}
		
		@Override
		public Icon getIcon(final Domain value) {
			// The root always gets the tree icon; other nodes get the leaf icon when their
			// children list is null or empty, and the tree icon otherwise.
			if(value == root) {
				return folder2;
			}else {
				if(value.getChildren() == null || value.getChildren().size() == 0) {
					return leaf;
				}
			}
			return folder2;
		}
					
	}
}
