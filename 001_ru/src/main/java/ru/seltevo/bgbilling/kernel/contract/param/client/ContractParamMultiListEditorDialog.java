/*
 * Edits a multi-list parameter for a contract or a contract being created: the user ticks any
 * number of directory entries and may add free-text values separated by semicolons. doDialogPanel
 * loads the entries and the current value, ticks the stored ids and puts stored custom values,
 * which have negative ids, into the text field. doApply gathers the ticked entries and the split
 * custom text into one EntityAttrMultiList. That list is sent to the server for an existing
 * contract or kept in data.value for a new one.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ListItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;

/**
 * Диалог редактирования параметра множественного списка.
 *
 */
public class ContractParamMultiListEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    // поле с пользовательскими значениями через точку с запятой
    private JTextField customValueField = new JTextField();

    /**
     * Checkable list; doApply reads each item's isSelected flag and its "id" attribute.
     */
    private BGControlPanelListSelect valuesList = new BGControlPanelListSelect(0,0);

    // чекбокс включения/выключения работы поля с пользовательскими значениями
    private JCheckBox customValueCheckBox = new JCheckBox("Пользовательские значения (через \";\" ):");


    public ContractParamMultiListEditorDialog(String title, ContractParamEditorData data)
    {
        super(title, data);
    }


    @Override
    public void doDialogPanel() {

        // The same size is used as minimum and preferred, so the list asks for 700 by 300 pixels
        // both normally and when space is short.
        Dimension d = new Dimension(700, 300);

        valuesList.setMinimumSize(d);
        valuesList.setPreferredSize(d);

        panel.add(new BGTitleLabel(data.parameterTitle),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(valuesList,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 0, 5), 0, 0));
        panel.add(customValueCheckBox,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(customValueField,
                new GridBagConstraints(0, 3, 1, 1, 1.0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        customValueField.setEnabled(false);

        // Flips the field's current state instead of reading the checkbox, so it depends on both
        // starting in step, which the end of doDialogPanel sets up.
        customValueCheckBox.addActionListener(e -> {
            customValueField.setEnabled(!customValueField.isEnabled());
        });

        try {
            List<ContractParameterMultiListItem> contractParameterMultiListItems =
                    data.clientContext.getWebService(ContractParameterService.class).contractParameterMultiListItemList(data.parameterId);

            // For any type other than CONTRACT_PARAMETER, such as a new contract, the value
            // already held in data.value is shown; only an existing contract is read from the
            // server.
            EntityAttrMultiList entityAttrMultiList = (EntityAttrMultiList) data.value;
            switch (data.entityType) {
                case CONTRACT_PARAMETER:
                    entityAttrMultiList =
                            (EntityAttrMultiList) data.clientContext.getWebService(ContractService.class)
                                    .contractParameterGet( data.contractId, data.parameterId);
                    break;
                default:
                    break;
            }

            // получение списков выбранных значений из ответа сервера
            List<Integer> selectIds =  entityAttrMultiList != null ? entityAttrMultiList.getValueList().stream()
                    .map(a -> a.getId()).toList() : new ArrayList<>();

            // Ticks come from the ids in the stored value; with no value nothing is ticked.
            DefaultListModel<ListItem> model = valuesList.getListModel();

            model.clear();
            contractParameterMultiListItems.forEach(a -> {
                ListItem listItem = new ListItem(a.getGuiTitle(), selectIds.contains(a.getId()));
                listItem.setAttribute("id", String.valueOf(a.getId()));
                // Entries no longer in use are hidden unless they belong to the stored value.
                if (listItem.isSelected() || a.isInUse()) {
                    model.addElement(listItem);
                }
            } );

            // Stored custom values are the ones with negative ids; for example, custom titles "a"
            // and "b" fill the field with "a;b".
            customValueField.setText( entityAttrMultiList != null ? Utils.
                    toString(entityAttrMultiList.getValueList().stream().filter(a -> a.getId() < 0).map(a->a.getTitle()).toList(),
                            ";") : "" );
        }
        catch( Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // Also runs after a load error; the checkbox and the field are switched on only when
        // custom text was loaded.
        boolean fl = Utils.notEmptyString(customValueField.getText());
        customValueCheckBox.setSelected(fl);
        customValueField.setEnabled(fl);
    }


    @Override
    public boolean doApply()
            throws Exception
    {
        ListModel<ListItem> li = valuesList.getList().getModel();

        // Only an exactly empty field is rejected, so text made of spaces passes.
        if(customValueCheckBox.isSelected() & customValueField.getText().equals("")) {
            ClientUtils.showErrorMessageDialog("Ввведите значение!");
            return false;
        }

        // список всех отмеченных IdTtile - и id и Title
        List<IdTitle> listValues = new ArrayList<>();

        // наполнение списка listValues id и Title
        if( li != null ) {
            // Each ticked entry adds its parsed id and its visible text.
            for( int i = 0; i < li.getSize(); i++ ) {
                ListItem item = li.getElementAt( i );
                // если значение помечено, то добавляем в список
                if( item.isSelected() ) {
                    listValues.add( new IdTitle( Utils.parseInt( (String)item.getAttribute("id") ), item.getText() ) );
                }
            }
        }

        // наполнение списка listValues пользовательскими значениями из поля customValueField,
        // значения которого разбиваются по ";"
        if(customValueField.isEnabled()) {
            // Custom values are taken only while the field is enabled, which follows the checkbox.
            // String.split drops trailing empty parts but keeps inner ones, so "x;;y" adds "x", ""
            // and "y", each with id -1 and no trimming.
            Arrays.asList(customValueField.getText().split(";"))
                    .forEach(a-> listValues.add(new IdTitle(-1, a)));
        }

        // формирование entityAttrMultiList на основе listValues
        EntityAttrMultiList entityAttrMultiList = new EntityAttrMultiList(data.contractId,
                data.parameterId,
                listValues.stream().map( IdTitle::getTitle ).collect( Collectors.joining( "; " ) ),
                listValues);

        // Cleared only after its text has gone into the value built above. Example: ticked "Red"
        // plus custom "x" gives the summary "Red; x".
        customValueField.setText("");

        switch (data.entityType) {
            // The existing contract is saved on the server, then an event tells the panels showing
            // it to redraw.
            case CONTRACT_PARAMETER:
                data.clientContext.getWebService(ContractService.class, 0)
                        .contractParameterMultiListUpdate(data.contractId, entityAttrMultiList);

                // уведомление об изменении параметра и необходимости перерисовки панелей
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;
            // A contract not yet saved keeps the value in data.value, which doDialogPanel shows
            // again the next time the dialog opens.
            case NEW_CONTRACT_PARAMETER:
                data.value = entityAttrMultiList;
                break;
            // Other entity types leave both the server and data.value unchanged and only return
            // true.
            default:
                break;
        }
        return true;
    }
}
