/*
 * Swing panel for editing a contract object's period, title and parameter values, with a card
 * layout that switches between the parameter table and a history table for one parameter. setData
 * loads the object through ContractObjectService, fills the period and title fields and reloads
 * the parameter rows. Text and flag values are saved from table-model events; address, list and
 * date values are saved through dialogs opened by double click or Enter. After each object or
 * parameter save, refreshPanels reloads this panel and the owning ContractObjectEditor, so
 * setContractObjectEditor must be called before any edit or apply. The selected parameter id and
 * type are shared by the history table model and the clear-history action.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.common.CalendarDialog;
import seltevo.billing.module.contract.object.table.ContractObjectAddressEditor;
import seltevo.billing.module.contract.object.table.ObjectParameterTableRow;
import seltevo.billing.module.contract.object.table.TableObjectParameters;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamAddressEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntityType;

/**
 * Редактирование параметров объекта договора.
 */
public class ObjectParamEditor extends BGPanel {

    /**
     * Parameter table: column 0 holds the ObjectParameterTableRow, column 1 the editable value,
     * and a single click in column 2 opens that parameter's history.
     */
    private TableObjectParameters tableObjectParameters = new TableObjectParameters();
    /**
     * Refreshed with the parameter and object ids after the address dialog closes; init passes it
     * the same module.
     */
    private ContractObjectAddressEditor addressEditor = new ContractObjectAddressEditor();

    /**
     * Owning editor that supplies the selected ContractObject in updateObject and is reloaded by
     * refreshPanels; null until setContractObjectEditor is called.
     */
    private ContractObjectEditor contractObjectEditor;

    private BGTextField title_TF = new BGTextField();
    private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

    private BGUTable historyTable = null;
    private ObjectParamHistoryTableModel historyTableModel = new ObjectParamHistoryTableModel();
    /**
     * Two cards, "param" and "history", registered in jbInit and switched by the column-2 click
     * and the return button.
     */
    private CardLayout tableLayout = new CardLayout();
    private JPanel tablePanel = null;

    /**
     * Both stay -1 until getParameterHistory succeeds; the history model reads selectedPt to
     * format values, and clearContractHistory sends both to the service.
     */
    private int selectedPid = -1;
    private int selectedPt = -1;

    private Directory<UserInfo> userDirectory;

    public ObjectParamEditor() {
        super();
        // Created before jbInit because jbInit wraps it in a scroll pane on the history card.
        historyTable = new BGUTable(historyTableModel);
        try {
            // Failures here are only printed and construction goes on with the listeners below.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        tableObjectParameters.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                tableObject_mouseClicked(e);
            }
        });

        // Enter on the selected row runs the same openEditor path as a double click.
        tableObjectParameters.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "doEnterEditing");
        tableObjectParameters.getActionMap().put("doEnterEditing", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tableObject_enterPressed();
            }
        });

        ((DefaultTableModel) tableObjectParameters.getModel()).addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // The listener fires for every model change, including those from setRowsData;
                // loadObjectParams clears fl during a reload so reloaded rows are not sent back as
                // saves. Only the event's first row is read: committing text in row 3 fires an
                // event with first row 3, and if that row's type is 1 its column-1 text is sent to
                // textParameterValueUpdate.
                if (fl && tableObjectParameters.getRowCount() > 0) {
                	ObjectParameterTableRow row = (ObjectParameterTableRow) tableObjectParameters.getValueAt(e.getFirstRow(), 0);
                	
                    int parameterType = row.getParameterType();

                    //прямо из таблицы сохраняются только текстовые параметры и флаги
                    if (parameterType == 1 || parameterType == 5) {
                        int pid = row.getParameterId();
                        // An id that does not parse gives object id -1.
                        int objectId = Utils.parseInt(id, -1);
                        try {
                            if (parameterType == 1) {
                                EntityAttrText at = new EntityAttrText(objectId, pid, (String) tableObjectParameters.getValueAt(e.getFirstRow(), 1));
                                getContext().getPort(ContractObjectParameterService.class).textParameterValueUpdate(getContractId(), at);
                            } else if (parameterType == 5) {
                                EntityAttrBoolean at = new EntityAttrBoolean(objectId, pid, (Boolean) tableObjectParameters.getValueAt(e.getFirstRow(), 1));
                                getContext().getPort(ContractObjectParameterService.class).flagParameterValueUpdate(getContractId(), at);
                            }
                            // The reload goes through loadObjectParams, which clears fl first, so
                            // the refreshed rows do not trigger another save.
                            refreshPanels();
                        } catch (BGException ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                }
            }
        });
    }

    private void jbInit() throws Exception {
        // Lets the history model turn the stored user id into a user name.
        userDirectory = this.getContext().getDirectory(UserInfo.class, 0);

        JButton updateButton = new JButton("Применить");
        // Sends the title and period fields as an update of the object selected in the owning
        // editor.
        updateButton.addActionListener(e -> this.updateObject());

        JPanel namePanel = new JPanel(new GridBagLayout());
        namePanel.add(new JLabel("Период: "),  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        namePanel.add(period, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        namePanel.add(new JLabel("Название: "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
        namePanel.add(title_TF, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        namePanel.add(updateButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 5), 0, 0));


        JPanel historyPanel = new JPanel(new GridBagLayout());
        JButton deleteHistory = new JButton("Очистить историю");
        deleteHistory.addActionListener(e -> this.clearContractHistory());
        JButton returnButton = new JButton(" К списку параметров ");
        // Only switches the card; the history rows stay loaded until the next column-2 click.
        returnButton.addActionListener(e -> tableLayout.show(tablePanel, "param"));
        historyPanel.add(new JScrollPane(historyTable), new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        historyPanel.add(deleteHistory, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 15, 5, 0), 0, 0));
        historyPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        historyPanel.add(returnButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 15), 0, 0));

        JPanel paramPanel = new JPanel(new GridBagLayout());
        paramPanel.setLayout(new GridBagLayout());
        paramPanel.add(namePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
        paramPanel.add(new JScrollPane(tableObjectParameters), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));


        tablePanel = new JPanel(tableLayout);
        tablePanel.add(paramPanel, "param");
        tablePanel.add(historyPanel, "history");

        this.setLayout(new GridBagLayout());
        this.add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData() {
        ContractObject contractObject = null;
        try {
            if (id != null) {
                contractObject = getContext().getPort(ContractObjectService.class, 0).contractObjectGetById(Integer.parseInt(id));
                if (contractObject != null) {
                    period.setDateString1(TimeUtils.formatDate(contractObject.getDateFrom()));
                    period.setDateString2(TimeUtils.formatDate(contractObject.getDateTo()));
                    title_TF.setText(contractObject.getTitle());
                    loadObjectParams();
                }
            }
        } catch (BGException e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }  
    
    // Загрузка параметров объектов договора
    public void loadObjectParams() {
        // fl is set back to true even when loading fails, because the catch only shows the error
        // and does not rethrow.
        fl = false;
        try {
        	tableObjectParameters.setRowsData(
				getContext().getWebService(ContractObjectService.class, 0).contractObjectParameters(Utils.parseInt(id)));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        fl = true;
    }
    
    private void tableObject_enterPressed() {
    	int row = tableObjectParameters.getSelectedRow();
        if (row > -1) {
            openEditor(row);
        }
    }

    private void tableObject_mouseClicked(MouseEvent e) {
        // Ignores clicks that do not include the left button.
        if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0) {
            return;
        }
    	int row = tableObjectParameters.getSelectedRow();
        // A double click opens the value editor; a single click opens history only in column 2.
        if (e.getClickCount() == 2 && row > -1) {
            openEditor(row);
        } else if (e.getClickCount() == 1 && row > -1) {
        	ObjectParameterTableRow tr 
        		= (ObjectParameterTableRow) tableObjectParameters.getValueAt(row, 0);
            int col = tableObjectParameters.getSelectedColumn();
            if (col == 2) {
                // Reset before loading so a failed history load leaves -1 and the history card is
                // not shown.
                this.selectedPid = -1;
                this.selectedPt = -1;
                renewHistoryTable(tr.getParameterId(), tr.getParameterType());
                if (this.selectedPid != -1) {
                    tableLayout.show(tablePanel, "history");
                }
            }
        }
    }

    /**
     * Builds the ContractParamEditorData used by the address and list dialogs, then chooses the
     * editor by parameter type.
     */
    private void openEditor(int row) {
        ObjectParameterTableRow tableRow 
            = (ObjectParameterTableRow) tableObjectParameters.getValueAt(row, 0);
        final int parameterType = tableRow.getParameterType();
        final int parameterId = tableRow.getParameterId();

        ContractParamEditorData data = new ContractParamEditorData();
        data.setEntityType(EntityType.OBJECT_PARAMETER);
        data.setClientContext(getContext());
        data.setContractId(getContractId());
        data.setObjectId(Utils.parseInt(id));
        data.setParameterId(parameterId);
        data.setParameterTitle(tableRow.getTitle());

        // A row with type -1 opens no editor.
        if (parameterType != -1) {
            if (parameterType == 4) {
                // refreshPanels runs after setVisible returns, whatever the user did in the
                // dialog.
                new ContractParamAddressEditorDialog("Редактор параметра типа \"Адрес\"", data).getDialog().setVisible(true);
                refreshPanels();
                addressEditor.setId(String.valueOf(parameterId));
                addressEditor.setObjectId(id);
                addressEditor.setData();
            } else if (parameterType == 3) {
                // The cell value is read as a dd.MM.yyyy string; if parsing fails the exception is
                // dropped and the calendar starts at the current date.
                String dateStr = (String) tableRow.getValue();
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                Calendar initialDate = new GregorianCalendar();
                try {
                    initialDate.setTime(dateFormat.parse(dateStr));
                } catch (Exception e) { /*NOP*/ }
                CalendarDialog calendar = new CalendarDialog();
                calendar.setCalendar(initialDate);
                calendar.setModal(true);

                // Saves only when the dialog returns "ok"; a null calendar from the dialog is sent
                // as a null date.
                if (calendar.showDialog().equals("ok")) {
                    try {
                        EntityAttrDate at = new EntityAttrDate(Utils.parseInt(id, -1),
                               parameterId,
                               calendar.getCalendar() != null ? calendar.getCalendar().getTime() : null);
                        getContext().getPort(ContractObjectParameterService.class).dateParameterValueUpdate(getContractId(), at);
                        refreshPanels();
                    } catch (BGException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            } else if (parameterType == 2) {
                new ContractParamListEditorDialog("Редактор параметра типа \"Список\"", data).getDialog().setVisible(true);
                refreshPanels();

            } else if (parameterType == 1) {
            	// Text is edited in place; the save happens in the model listener once the edit is
            	// committed.
            	tableObjectParameters.editCellAt(row, 1);
            } else if (parameterType == 5) {
            	// Setting the inverted flag changes the model, so the model listener sends the new
            	// value to flagParameterValueUpdate.
            	tableObjectParameters.setValueAt(
            		(Boolean)tableObjectParameters.getValueAt(row, 1) == true ? Boolean.FALSE : Boolean.TRUE, row, 1);
            }
        }
    }

    @Override
    public void init(String module, int moduleId) {
        super.init(module, moduleId);
        // this.module is the value just stored by super.init.
        addressEditor.init(this.module, moduleId);
    }

    public void setContractObjectEditor(ContractObjectEditor contractObjectEditor) {
        this.contractObjectEditor = contractObjectEditor;
    }

    /**
     * Overwrites the title and period of the object selected in the owning editor's table with the
     * field values, then sends the whole object to contractObjectUpdate.
     */
    private void updateObject() {
    	try {
            ContractObject contractObject = contractObjectEditor.getObjectTableModel().getSelectedRow();
            contractObject.setTitle(title_TF.getText());
            contractObject.setDateFrom(period.getDateFrom());
            contractObject.setDateTo(period.getDateTo());
    		getContext().getPort(ContractObjectService.class, 0).contractObjectUpdate(contractObject);
            refreshPanels();
    	} catch (BGException e) {
    		ClientUtils.showErrorMessageDialog(e);
    	}
    }
    
    /**
     * Reloads this panel first, then the owning editor, so both show the saved state.
     */
    private void refreshPanels() {
        setData();
        contractObjectEditor.setData();
    }
    
    /**
     * On failure the error is shown and selectedPid and selectedPt keep their previous values.
     */
    private void renewHistoryTable(int parameterId, int parameterType) {
        try {
            historyTableModel.setData(getContext().getPort(ContractObjectParameterService.class)
                .getParameterHistory(Utils.parseInt(id, -1), parameterId, parameterType));
            this.selectedPid = parameterId;
            this.selectedPt = parameterType;
        } catch (BGException ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

   /**
    * Runs only when the user confirms with OK; it clears the history of the parameter last loaded
    * into the history table, then reloads that table.
    */
   protected void clearContractHistory() {
        if (JOptionPane.showConfirmDialog(
            JOptionPane.getRootFrame(),
            "Вы уверены, что хотите очистить историю данного параметра?",
            "Подтверждение",
            JOptionPane.OK_CANCEL_OPTION
        ) == JOptionPane.OK_OPTION) {
            try {
                getContext().getPort(ContractObjectParameterService.class)
                    .clearParameterHistory(Utils.parseInt(id, -1), selectedPid, selectedPt);
                renewHistoryTable(selectedPid, selectedPt);
            } catch (BGException ex) {
               ClientUtils.showErrorMessageDialog(ex);
            }
        }
   }

    /**
     * Inner model that reads the outer selectedPt and userDirectory, so values are formatted for
     * whichever parameter was loaded last.
     */
    class ObjectParamHistoryTableModel extends BGTableModel<ParameterHistoryEntry> {

        public ObjectParamHistoryTableModel() {
            // The outer class name is passed to the base model as its name.
            super(ObjectParamEditor.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Дата изменения", 100, 150, 200, "date", true)
                .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
            addColumn("Установленное значение", 10, 500, -1, "value", true)
                .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
            addColumn("Кто изменил", 100, 150, 200, "user", true)
                .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
        }

        @Override
        public Object getValue(ParameterHistoryEntry val, int column) throws BGException {
            switch (column) {
                case 0:
                    return TimeUtils.formatFullDate(val.getDate());
                case 1:
                    // For type 3, a null stored value is shown as "[УДАЛЕНО]".
                    if (selectedPt == 3) {
                        return val.getValue() == null ? "[УДАЛЕНО]" : val.getValue();
                    } else if (selectedPt == 5) {
                        // For type 5, only the stored string "1" is shown as "Включено"; any other
                        // value, null included, is shown as "Отключено".
                        return "1".equals(val.getValue()) ? "Включено" : "Отключено";
                    } else {
                        return val.getValue();
                    }
                case 2:
                    // A user id that does not parse is looked up as -2; when the lookup returns
                    // null, "Не известно" is shown.
                    UserInfo user = userDirectory.get(Utils.parseInt(val.getUser(), -2));
                    return user != null ? user.getName() : "Не известно";
            }
            // Columns outside 0 to 2 fall through to the base model.
            return super.getValue(val, column);
        }
    }
}
