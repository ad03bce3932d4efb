/*
 * Swing panel for a directory of comment templates used in contracts, which lets the user list,
 * create, edit and delete entries through server requests. setData sends a ListDirectory request,
 * and setDocument turns the returned rows into ContractPatternItem objects for the table model.
 * The nested Editor dialog saves with UpdateDirectoryItem and reloads the list through setData,
 * and deletion does the same with DeleteDirectoryItem after a confirmation. Every request carries
 * the module and the shared mode value, so the server knows which directory it is working on.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGBorderFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Справочник шаблонов комментариев(в Договорах)
 */
public class CommentPatternEditor extends BGPanel {

    /**
     * Sent as the "mode" attribute in the list, delete and update requests; the constructor sets
     * it to 17.
     */
    private int mode; //номер справочника
	private String nameEditor; //название справочника
    /**
     * The single model behind the table; edit and delete read the current row from it through
     * getSelectedRow.
     */
    private PatternTableModel patternTableModel = new PatternTableModel(PatternTableModel.class.getName());
    private BGUTable table = new BGUTable(patternTableModel);

    @Override
    public void init(String module, int moduleId) {
        super.init(module, moduleId);
    }

    public CommentPatternEditor() {
 		this.nameEditor = "Справочник шаблонов комментариев";
        this.mode = 17;
        // An exception from jbInit is only printed and construction continues, so the selection
        // mode below is set even if the layout failed.
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With single selection, getSelectedRow identifies exactly one template for the edit and
        // delete actions.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void jbInit() throws Exception {
        table.setBorder(BGBorderFactory.createEmptyBorder());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks without the left button are ignored, so right or middle double-clicks do
                // not open the editor.
                if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) {
                    return;
                }
                // A left double-click does the same as the "editItem" command, which needs a
                // selected row.
                if (e.getClickCount() == 2) {
                    CommentPatternEditor.this.editItem();
                }
            }
        });

        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(nameEditor));
        // Weights of 1.0 with BOTH fill let the scrolled table take all free space, with 5-pixel
        // margins on every side but the top.
        add(new JScrollPane(table),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    }

    
    /*
     * Запрос справочника на сервере и заполнение таблицы
     * */
    @Override
    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("ListDirectory");
        request.setAttribute("mode", mode);
        Document doc = TransferManager.getDocument(request);
        // On a failed status the table keeps its previous rows.
        if (ClientUtils.checkStatus(doc)) {
        	setDocument(doc);
        }

    }
    
    /*
     * Разбор xml документа в строки таблицы
     */
    @Override
    public void setDocument(Document doc) {
        List<ContractPatternItem> patterns = new ArrayList<ContractPatternItem>();
        // Each row element carries the id in f0, the title in f1 and the pattern text in f2; a
        // reply with no rows leaves the table empty.
        for(Element element : XMLUtils.selectElements(doc, "//table/data/row")){
        	
        	ContractPatternItem contractPattern = new ContractPatternItem();
            contractPattern.setId(Utils.parseInt(element.getAttribute("f0")));
            contractPattern.setTitle(element.getAttribute("f1"));
            contractPattern.setPattern(element.getAttribute("f2"));
            patterns.add(contractPattern);
        }
        
        // Replaces the whole table content rather than merging with the old rows.
        patternTableModel.setData(patterns);
    }
    
    /*
     * Проверка какая кнопка была нажата и вызов соответствующего кода 
     * */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();
        if ("newItem".equals(actionCommand)) {
            newItem();
        } else if ("editItem".equals(actionCommand)) {
            editItem();
        } else if ("deleteItem".equals(actionCommand)) {
        	ContractPatternItem contractPattern = patternTableModel.getSelectedRow();
            if (contractPattern == null) {
                // Stops before any request when no row is selected.
                ClientUtils.showErrorMessageDialog("Выберите строку для удаления!");
                return;
            }
            if(!ClientUtils.confirmDelete(patternTableModel.getSelectedRow().getTitle())) {
                return;
            }
            Request request = new Request();
            request.setModule(module);
            request.setAction("DeleteDirectoryItem");
            request.setAttribute("mode", mode);
            request.setAttribute("id", patternTableModel.getSelectedRow().getId());
            // If the server rejects the deletion, the table is not reloaded and keeps the row.
            if(!ClientUtils.checkStatus(TransferManager.getDocument(request))) {
                return;
            }
         // Reloads from the server so the deleted row disappears.
         setData();
        } else if ("refresh".equals(actionCommand)) {
            setData();
        }
    }
    
    /*
     * Вызов окна для создания шаблона комментария
     */
    @Override
    public void newItem() {
    	ContractPatternItem contractPattern = new ContractPatternItem();
    	// The id of -1 is passed unchanged to doApply, so creation uses the same
    	// UpdateDirectoryItem request as editing.
    	contractPattern.setId(-1);
        new Editor("Создание шаблона комментария", contractPattern ).getDialog().setVisible(true);
    }
 
    /*
     * Вызов окна для редактирования шаблона комментария
     */
    @Override
    public void editItem() {
    	// The editor receives the row object itself and fills its fields from it.
    	ContractPatternItem contractPattern = patternTableModel.getSelectedRow();
    	if (contractPattern == null) {
            ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
            return;
        }
        new Editor("Редактирование шаблона комментария", contractPattern).getDialog().setVisible(true);

    }

    /**
     * Shows the id, title and pattern columns, bound to the item properties by the names "title"
     * and "pattern".
     */
    class PatternTableModel extends BGTableModel<ContractPatternItem> {
        public PatternTableModel(String pid) {
            super(pid);
        }

        @Override
        protected void initColumns() {
            addColumnId();

            addColumn("Название", 150, 250, 500, "title", true)
                    .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);

            addColumn("Шаблон", 150, 150, -1, "pattern", true)
                    .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
        }
    }

    /**
     * pattern starts as an empty string, so a new item shows an empty pattern field rather than
     * null text.
     */
    public class ContractPatternItem extends IdTitle {
        private String pattern = "";
        
        public String getPattern() {
			return pattern;
		}

		public void setPattern(String pattern) {
			this.pattern = pattern;
		}
    }

    /**
     * Edits one ContractPatternItem through two text fields and saves it on the server; a
     * successful save refreshes the outer panel's table.
     */
    class Editor extends BGEditorDialog<ContractPatternItem> {

        private JTextField title = new JTextField(50);
        private JTextField pattern = new JTextField();

        
        public Editor(String title, ContractPatternItem data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
        	// Keeps the field's natural width but fixes its height at 24 pixels.
        	title.setPreferredSize(new Dimension(title.getPreferredSize().width,24));
            
            // RELATIVE rows stack the title label, title field, pattern label and pattern field in
            // one column, in the order they are added.
            panel.add(new JLabel("Название:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            panel.add(title,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Шаблон:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            panel.add(pattern, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        
            // Filled from the item passed to the constructor, so an edit starts with the current
            // values.
            title.setText(data.getTitle());
            pattern.setText(data.getPattern());
        }

        @Override
        public boolean doApply() throws Exception {

            // Returning false keeps the dialog open when the title is blank after trimming; an
            // empty pattern is allowed.
            if (title.getText().trim().length() == 0) {
                ClientUtils.showErrorMessageDialog("Введите наименование");
                return false;
            }
            
            Request request = new Request();
            request.setModule(CommentPatternEditor.this.module);
            request.setAction("UpdateDirectoryItem");
            request.setAttribute("mode", CommentPatternEditor.this.mode);
            // -1 for a new item, otherwise the id of the selected row.
            request.setAttribute("id", data.getId());
            // Both values are trimmed before sending, and the local item is not changed; the table
            // gets the saved values from the reload instead.
            request.setAttribute("title", title.getText().trim());
            request.setAttribute("pattern", pattern.getText().trim());
            
            Document doc = TransferManager.getDocument(request);
            if(ClientUtils.checkStatus(doc)) {
                // Reloads the list so the new or changed template shows up before the dialog
                // reports success.
                CommentPatternEditor.this.setData();
                return true;
            }
            // The dialog stays open with the user's input when the server rejects the save.
            return false;
            
        }
    }

}
