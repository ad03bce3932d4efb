/*
 * Edits one list-type parameter for a contract, a contract being created, or a contract object,
 * and lets the user either pick one directory entry or type a custom value. doDialogPanel builds
 * the form and loads the current value and the entry list through web services chosen by
 * data.entityType. It then picks the mode from the loaded id, where 0 marks a custom value.
 * doApply checks the chosen mode and packs the choice into an EntityAttrList. It then either sends
 * it to the server or, for a new contract, keeps it in data.value for the caller.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.common.BGBorderFactory;
import seltevo.billing.module.common.ListItem;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ParameterObjectTypeService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Диалог редактирования списочного параметра.
 *
 */
public class ContractParamListEditorDialog
        extends BGEditorDialog<ContractParamEditorData>
{
    /**
     * Backs valuesList; each ListItem keeps its entry id as a string in the "id" attribute, which
     * doApply parses back to an int.
     */
    private DefaultListModel<ListItem> valuesModel = new DefaultListModel<ListItem>();
    private JList<ListItem> valuesList = new JList<ListItem>(valuesModel);

    private JTextField customValueField = new JTextField();

    /**
     * The two buttons are made exclusive through a ButtonGroup in doDialogPanel and switch between
     * list mode and custom mode.
     */
    private JRadioButton radioButton1 = new JRadioButton("Значение справочника");
    private JRadioButton radioButton2 = new JRadioButton("Пользовательское значение");


    public ContractParamListEditorDialog(String title, ContractParamEditorData data)
    {
        super(title, data);
    }


    @Override
    public void doDialogPanel()
    {
        ButtonGroup buttonGroup = new ButtonGroup();

        customValueField.setEnabled(false);
        valuesList.setBorder(BGBorderFactory.createEmptyBorder());

        panel.add(new BGTitleLabel(data.parameterTitle),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(radioButton1,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));

        panel.add(BGSwingUtilites.wrapScrollPane(valuesList, 700, 300),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        panel.add(radioButton2,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        panel.add(customValueField,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // Default mode before loading; if a service call below throws, the dialog stays in list
        // mode with the text field disabled.
        radioButton1.setSelected(true);

        // Each mode button enables only its own input, so the input of the other mode cannot be
        // edited while this one is in effect.
        radioButton1.addActionListener(e -> {
                    customValueField.setEnabled(false);
                    valuesList.setEnabled(true);
                }
        );

        buttonGroup.add(radioButton1);

        radioButton2.addActionListener(e -> {
                    customValueField.setEnabled(true);
                    valuesList.setEnabled(false);
                }
        );

        buttonGroup.add(radioButton2);

        try {
            // This leading entry, with id -1, lets the user clear the value; doApply passes -1 on,
            // and for a new contract that leaves data.value null.
            valuesModel.clear();
            ListItem listItemNo = new ListItem("=== не указано ===");
            listItemNo.setAttribute("id", "-1");
            valuesModel.addElement(listItemNo);
            EntityAttrList entityAttrList = null;
            // Stays -1 when no value is loaded, which keeps list mode on; only a loaded id of 0
            // switches to custom mode.
            int val = -1;
            switch (data.entityType) {

                // Both contract cases load the same way; a value already held in data.value, such
                // as one set earlier for a new contract, is used instead of asking the server.
                case CONTRACT_PARAMETER:
                case NEW_CONTRACT_PARAMETER:
                    // получение значения для текущего договора и параметра
                    entityAttrList = data.getValue() != null
                            ? (EntityAttrList) data.getValue()
                            : (EntityAttrList) data.clientContext.getWebService(ContractService.class).contractParameterGet(
                                    data.contractId, data.parameterId );
                    // здесь надо проверить, может ли значение entityAttrList.value быть null и если нет, то можно ли
                    // убрать проверку entityAttrList!=null
                    val = entityAttrList != null ? entityAttrList.getValue() : -1;

                    // Copied into an effectively final local so the lambda below can capture it.
                    final int contractSelectId = val;

                    // получение списка значений списочного параметра
                    List<ContractParameterListItem> contractParameterListItems =
                            data.clientContext.getWebService(ContractParameterService.class).contractParameterListItemList(data.parameterId);
                    // Sorted by title, and only entries still in use are offered, plus the
                    // currently chosen entry even when it is no longer in use, so the saved value
                    // still shows.
                    contractParameterListItems.sort((o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
                    contractParameterListItems.forEach(a -> {
                        ListItem listItem = new ListItem(a.getGuiTitle(), a.getId() == contractSelectId);
                        listItem.setAttribute("id", String.valueOf(a.getId()));
                        if(listItem.isSelected() || a.isInUse()) {
                            valuesModel.addElement(listItem);
                            if (listItem.isSelected()) {
                                // Selects the preselected entry and scrolls the list so it is
                                // visible.
                                valuesList.setSelectedValue(listItem, true);
                            }
                        }
                    });

                    break;

                // Object parameters read their value from the object service and list every entry,
                // unsorted and without the in-use filter; entityAttrList stays null here, so the
                // custom text ends up empty.
                case OBJECT_PARAMETER:
                    // получение значения для текущего объекта и параметра
                    val = data.clientContext.getWebService(ContractObjectParameterService.class)
                            .getListParameterValue(data.objectId, data.parameterId);

                    // Copied for lambda capture, as in the contract case.
                    final int objectSelectId = val;

                    // получение списка значений списочного параметра
                    data.clientContext.getWebService(ParameterObjectTypeService.class)
                            .getValuesForListParameter(data.parameterId).forEach(a -> {
                                ListItem listItem = new ListItem(a.getGuiTitle(), a.getId() == objectSelectId);
                                listItem.setAttribute("id", String.valueOf(a.getId()));
                                valuesModel.addElement(listItem);
                                if( listItem.isSelected() ) {
                                    valuesList.setSelectedValue(listItem, true);
                                }
                            }
                    );

                    break;

            }

            (val != 0 ? radioButton1 : radioButton2).setSelected(true);
            // Calling setSelected on a radio button does not fire its action listener, so the
            // enabled states are set here directly. Example: a stored custom value loads with val
            // 0, which selects the custom button, disables the list and fills the field.
            valuesList.setEnabled(val != 0);
            customValueField.setEnabled(val == 0);
            customValueField.setText(entityAttrList != null ? entityAttrList.getCustomValue() : "");
        }
        catch( Exception ex) {
            // Load failures are shown to the user instead of propagating, and the form stays open
            // with whatever was filled in before the failure.
            ClientUtils.showErrorMessageDialog(ex);
        }
    }


    /**
     * Returns false to keep the dialog open when the input is incomplete; otherwise saves
     * according to the entity type and returns true.
     */
    @Override
    public boolean doApply()
            throws Exception
    {
        // Defaults used in custom mode: id 0 and an empty title, the same 0 that doDialogPanel
        // reads back as custom mode.
        int vId = 0;
        String vTitle = "";

        if(radioButton1.isSelected()) {
            ListItem li = valuesList.getSelectedValue();

            if (li == null) {
                ClientUtils.showErrorMessageDialog("Выберите значение!");
                return false;
            }

            // Choosing the "not specified" entry gives -1 here.
            vId = Utils.parseInt((String) li.getAttribute("id"));
            vTitle = li.getGuiTitle();

            // Clearing the field makes the custom value set below empty whenever list mode is
            // used.
            customValueField.setText("");

        } else if(radioButton2.isSelected() && (customValueField.getText() == null || customValueField.getText().trim().equals("")) ) {
            ClientUtils.showErrorMessageDialog("Введите свое значение!");
            return false;
        }


        // Worked example: custom mode with text " abc " gives id 0, title "" and custom value
        // "abc" after trimming.
        EntityAttrList entityAttrList = new EntityAttrList(data.contractId, data.parameterId, vId, vTitle);

        // установка исходного пользовательского значения
        entityAttrList.setCustomValue(customValueField.getText().trim());

        switch (data.entityType) {

            // An existing contract is updated on the server at once, and an
            // UpdateContractTreeEvent for that contract is then published so panels showing it
            // redraw.
            case CONTRACT_PARAMETER:
                // выполняем обновление параметра на сервере
                data.clientContext.getWebService(ContractService.class, 0).contractParameterListUpdate(
                        data.contractId, entityAttrList );

                // уведомление об изменении параметра и необходимости перерисовки панелей
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;

            // For a contract not yet saved nothing is sent; the value is held in data.value, and
            // the "not specified" choice (id -1) stores null instead.
            case NEW_CONTRACT_PARAMETER:
                data.value = vId >= 0 ? entityAttrList : null;
                break;

            // The object id is put on the value so the object service updates that object's
            // parameter.
            case OBJECT_PARAMETER:
                entityAttrList.setEntityId(data.objectId);

                data.clientContext.getWebService(ContractObjectParameterService.class)
                        .listParameterValueUpdate(data.contractId, entityAttrList);

                break;
        }
        return true;
    }
}
