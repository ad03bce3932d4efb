/*
 * Swing tab for reviewing and editing address values of contract and object address parameters.
 * The left side holds two lists of address parameters, which build() fills from the server's
 * "AddressCustomInit" reply. Picking an item in either list clears the other list, records its
 * kind in whoseParam and loads a paged table of rows from "AddressCustomEditor". A double click
 * opens the matching editor card below the table, and OK saves through that editor and reloads the
 * page. A right click can open the row's contract in its own tab. whoseParam, selected, tableModel
 * and pagePanel are shared by these paths.
 */
package ru.seltevo.bgbilling.client.directory.address;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.contract.AddressEditor;
import seltevo.billing.module.contract.object.table.ContractObjectAddressEditor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.table.BGTableModel;

public class DirectoryNewAddressEditorTab extends AbstractBGUPanel<ClientContext, BGUPanel> {
    /**
     * Id of the parameter whose rows were last requested; each list reload passes it to
     * ClientUtils.buildList for both lists.
     */
    String selected;
    /**
     * Either "contract" or "object", starting as "contract". It picks which list supplies the
     * item, which editor card the edit action shows and which editor's updateData OK calls.
     */
    String whoseParam = "contract";

    /**
     * Created on first use by getPopupMenu and reused after that.
     */
    private JPopupMenu popupMenu = null;
    /**
     * The count is replaced with the recordCount attribute of each loaded table reply.
     */
    JLabel recordCountLabel = new JLabel("Всего записей: 0");
    /**
     * Each row is a String[][] of {key, value} pairs built in showAddressCustom, and columns pick
     * their value by key.
     */
    BGTableModel<String[][]> tableModel;
    /**
     * Switches between the "contract" and "object" cards of addressEditorsPanel. The card names
     * must match the strings stored in whoseParam.
     */
    CardLayout addressEditorLayout;
    /**
     * Holds the editor cards plus the OK/Cancel buttons; it stays hidden until the edit action
     * shows it.
     */
    JPanel addressEditorPanel;
    JPanel addressEditorsPanel;
    JList<ListItem> objectAddressParamList;
    JList<ListItem> contractAddressParamList;

    BGButtonPanelRestoreOkCancelHelp okCancelPanel;
    AddressEditor contractAddressEditor;
    ContractObjectAddressEditor objectAddressEditor;

    /**
     * Passed to each row request as the page, updated from the reply, and it reloads the table
     * when the user moves between pages.
     */
    BGControlPanelPages pagePanel = new BGControlPanelPages();

    @Override
    protected void build() {
        // The parameter lists are filled only after the base build has run, because
        // setDataToAddressCustom writes into them.
        super.build();
        setDataToAddressCustom();
    }

    @Override
    protected void initActions() {
        new DefaultAction("refresh", "Обновить") {
            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {
                // Reruns build, so the parameter lists are requested from the server again.
                build();
            }
        };

        new DefaultAction("edit", "Редактировать") {
            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {
                // Without a selected row there are no ids to give an editor, so the user is told
                // and nothing opens.
                if (tableModel.getSelectedRow() == null) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
                    return;
                }

                // whoseParam still names the list whose rows fill the table, so the row's ids
                // match the editor chosen here.
                if (whoseParam.equals("contract")) {
                    // The cid value must be numeric; Integer.valueOf throws NumberFormatException
                    // otherwise.
                    int contractId = Integer.valueOf(tableModel.getValueFromSelectedRow("cid"));
                    contractAddressEditor.setId(tableModel.getValueFromSelectedRow("pid"));
                    contractAddressEditor.setContractId(contractId);
                    contractAddressEditor.setData();

                    // The card is switched before the panel is revealed, so the right editor is
                    // showing the moment the panel appears.
                    addressEditorLayout.show(addressEditorsPanel, "contract");
                    addressEditorPanel.setVisible(true);
                } else if (whoseParam.equals("object")) {
                    // Object rows are edited by parameter id plus objectId; no contract id is
                    // used.
                    objectAddressEditor.setId(tableModel.getValueFromSelectedRow("pid"));
                    objectAddressEditor.setObjectId(tableModel.getValueFromSelectedRow("objectId"));
                    objectAddressEditor.setData();

                    addressEditorLayout.show(addressEditorsPanel, "object");
                    addressEditorPanel.setVisible(true);
                }
            }
        };
    }

    @Override
    protected Future<BGUPanel> buildAsync() {
        return null;
    }

    @Override
    protected void jbInit() throws Exception {
        // OK and Cancel clicks are routed to okCancel2_actionPerformed, which tells them apart by
        // action command.
        okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
        okCancelPanel.addActionListener(ev -> okCancel2_actionPerformed(ev));

        contractAddressEditor = new AddressEditor();
        contractAddressEditor.initAsync(getContext().getModule(), 0);
        objectAddressEditor = new ContractObjectAddressEditor();
        objectAddressEditor.initAsync(getContext().getModule(), 0);

        // The card names "contract" and "object" are the same strings the edit action and the OK
        // handler compare whoseParam with.
        addressEditorLayout = new CardLayout();
        addressEditorsPanel = new JPanel(addressEditorLayout);
        addressEditorsPanel.add(contractAddressEditor, "contract");
        addressEditorsPanel.add(objectAddressEditor, "object");

        addressEditorPanel = new JPanel(new GridBagLayout());
        addressEditorPanel.setVisible(false);

        // The editor cards take row 0 and the buttons row 1, so the buttons sit under whichever
        // card is showing.
        addressEditorPanel.add(addressEditorsPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        addressEditorPanel.add(okCancelPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        setLayout(new BorderLayout());

        // The parameter lists go on the left of the split and the table with the editor on the
        // right.
        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getAddressParams(), getAddressCustomPanel(), 200),
                BorderLayout.CENTER);

    }

    private JPanel getAddressParams() {

        contractAddressParamList = new JList<ListItem>();
        contractAddressParamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        contractAddressParamList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Only events fired while the selection is still adjusting are handled, so a
                // change that fires no adjusting event loads nothing.
                if (e.getValueIsAdjusting()) {
                    // Clearing every index of the other list keeps at most one parameter selected
                    // across both lists.
                    objectAddressParamList.removeSelectionInterval(0, objectAddressParamList.getModel().getSize());

                    // whoseParam must be set before showAddressCustom, which reads it to choose
                    // the list and to fill the request.
                    whoseParam = "contract";
                    showAddressCustom();
                }
            }
        });

        objectAddressParamList = new JList<ListItem>();
        objectAddressParamList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        objectAddressParamList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Mirrors the contract list handler: it clears the contract list and switches the
                // kind to "object".
                if (e.getValueIsAdjusting()) {
                    contractAddressParamList.removeSelectionInterval(0, contractAddressParamList.getModel().getSize());

                    whoseParam = "object";
                    showAddressCustom();
                }
            }
        });

        JPanel addressParams = new JPanel(new GridBagLayout());
        addressParams.setBorder(new BGTitleBorder("Адресные параметры"));

        addressParams.add(new JLabel("Договоров:"), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5,5,0,5), 0, 0));
        addressParams.add(new JScrollPane(contractAddressParamList), new GridBagConstraints(0, 1, 1, 1, 1.0D,
                1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5,5,0,5), 0, 0));

        addressParams.add(new JLabel("Объектов:"), new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5,5,0,5), 0, 0));
        addressParams.add(new JScrollPane(objectAddressParamList), new GridBagConstraints(0, 3, 1, 1, 1.0D,
                1.0D, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));

        return addressParams;
    }

    private JPanel getAddressCustomPanel() {
        // The first three columns hold the ids that the edit action and the popup read by key, and
        // the last three hold the visible title, address and comment.
        tableModel = new BGTableModel<String[][]>("address") {
            @Override
            protected void initColumns() {
                addColumn("", 0, 0, 0, "cid");
                addColumn("", 0, 0, 0, "objectId");
                addColumn("", 0, 0, 0, "pid");
                addColumn("Договор (Объект)", 100, 150, 200, "title").setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
                addColumn("Адрес", 0, -1, -1, "address").setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
                addColumn("Комментарий", 0, -1, -1, "comment").setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
            }
        };

        BGUTable addressTable = new BGUTable(tableModel);
        addressTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addressTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // A double click edits the row. For a single right click the popup shows only when
                // the clicked row is already the selected one, since the menu acts on the model's
                // selected row and not on the clicked point.
                if (event.getClickCount() == 2) {
                    performAction("edit");
                } else if (getPopupMenu() != null) {
                    if (SwingUtilities.isRightMouseButton(event)) {
                        if (addressTable.getSelectedRow() == addressTable.rowAtPoint(event.getPoint())) {
                            getPopupMenu().show(addressTable, event.getX(), event.getY());
                        }
                    }
                }
            }
        });

        pagePanel.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Page navigation events have names starting with "to", and each one reloads the
                // table for the current parameter and page.
                if (evt.getPropertyName().startsWith("to")) {
                    showAddressCustom();
                }
            }
        });

        JPanel addressCustomTablePanel = new JPanel(new GridBagLayout());
        addressCustomTablePanel.add(new JScrollPane(addressTable), new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(new JLabel("Новые адреса:") {{ setFont(new Font("Dialog", Font.BOLD, 18)); }}, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        topPanel.add(recordCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 20), 0, 0));
        topPanel.add(pagePanel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.EAST, new Insets(0, 0, 0, 0), 0, 0));

        // The header with the page controls sits in row 0, the table in row 1, and the hidden
        // editor panel in row 2 under the table.
        JPanel addressCustomPanel = new JPanel(new GridBagLayout());
        addressCustomPanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        addressCustomPanel.add(addressCustomTablePanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        addressCustomPanel.add(addressEditorPanel, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return addressCustomPanel;
    }

    private JPopupMenu getPopupMenu() {
        // The menu is built once and its single item reads the selected row each time it fires.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            popupMenu.add(new JMenuItem("Открыть договор") {
                {
                    addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            // The selected row's pairs are scanned for the "cid" key. For example,
                            // {"cid","42"} parses to 42 and opens that contract's tab. A blank or
                            // non-numeric value parses to the default 0 and opens nothing.
                            Object selectedRow = tableModel.getSelectedRow();
                            if (selectedRow != null && selectedRow instanceof String[][]) {
                                for (String[] selectedCell : (String[][]) selectedRow) {
                                    if (selectedCell != null && selectedCell.length > 1) {
                                        if ("cid".equals(selectedCell[0])) {
                                            int contractId = Utils.parseInt(selectedCell[1], 0);
                                            if (contractId > 0) {
                                                BGClientBase.getFrame().getTabbedPane().addContractEditorTab(contractId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
        return popupMenu;
    }

    private void showAddressCustom() {
        // If the list named by whoseParam has no selection, item stays null, no request is sent
        // and the table keeps its old rows.
        ListItem item = null;

        if (whoseParam.equals("contract")) {
            item = contractAddressParamList.getSelectedValue();
        } else if (whoseParam.equals("object")) {
            item = objectAddressParamList.getSelectedValue();
        }

        if (item != null) {
            Request request = new Request();
            request.setModule(getContext().getModule());
            request.setAction("AddressCustomEditor");
            // The page panel carries the current page into the request, so the server returns only
            // that page of rows.
            request.setPage(pagePanel);
            request.setAttribute("pid", item.getAttribute("id"));
            request.setAttribute("whoseParam", whoseParam);
            // Remembered so the next list reload can pass the same parameter id to buildList.
            selected = item.getAttribute("id").toString();
            Document doc = TransferManager.getDocument(request);
            ClientUtils.checkStatus(doc);

            if (ClientUtils.checkStatus(doc)) {
                Element tableElement = XMLUtils.selectElement(doc, "/data/table");
                List<String[][]> rows = new ArrayList<>();

                // Each row element's attributes become six {key, value} pairs with the same keys
                // as the table columns. contractId is stored as cid and parameterId as pid.
                for (Element rowElement : XMLUtils.selectElements(tableElement, "//data/row")) {
                    String[][] data = new String[6][];
                    data[0] = new String[]{"address", rowElement.getAttribute("address")};
                    data[1] = new String[]{"cid", rowElement.getAttribute("contractId")};
                    data[2] = new String[]{"pid", rowElement.getAttribute("parameterId")};
                    data[3] = new String[]{"comment", rowElement.getAttribute("comment")};
                    data[4] = new String[]{"title", rowElement.getAttribute("title")};
                    data[5] = new String[]{"objectId", rowElement.getAttribute("objectId")};
                    rows.add(data);
                }

                // The whole model is replaced rather than appended to. The page controls and the
                // record count are then refreshed from the same table element.
                tableModel.setData(rows);
                pagePanel.setPageInfo(tableElement);

                recordCountLabel.setText("Всего записей: " + tableElement.getAttribute("recordCount"));
            }
        }
    }


    /**
     * On OK the editor matching whoseParam saves its data. Only when updateData returns true is
     * the panel hidden and the page reloaded, so a failed save leaves the editor open with its
     * input. Cancel hides the panel without saving, and other commands are ignored here.
     */
    private void okCancel2_actionPerformed(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();

        if ("ok".equals(actionCommand)) {
            if (whoseParam.equals("contract")) {
                if (contractAddressEditor.updateData()) {
                    addressEditorPanel.setVisible(false);
                    showAddressCustom();
                }
            } else if (whoseParam.equals("object")) {
                if (objectAddressEditor.updateData()) {
                    addressEditorPanel.setVisible(false);
                    showAddressCustom();
                }
            }
        } else if ("cancel".equals(actionCommand)) {
            addressEditorPanel.setVisible(false);
        }
    }


    private void setDataToAddressCustom() {
        // Asks the server for the contract and object address parameters that fill the two lists.
        Request request = new Request();
        request.setModule(getContext().getModule());
        request.setAction("AddressCustomInit");
        Document doc = TransferManager.getDocument(request);

        // On a failed status both lists keep their previous contents.
        if (ClientUtils.checkStatus(doc)) {
            ClientUtils.buildList(contractAddressParamList, XMLUtils.selectElement(doc, "//params/contract_address"), selected);
            ClientUtils.buildList(objectAddressParamList, XMLUtils.selectElement(doc, "//params/object_address"), selected);
        }
    }
}
