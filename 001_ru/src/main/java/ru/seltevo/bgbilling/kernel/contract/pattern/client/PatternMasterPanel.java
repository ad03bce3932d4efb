/*
 * Panel for the wizard settings of a contract pattern: a handler class name, a tariff mode string
 * and two multi-select lists of contract parameters, one for required and one for optional ones.
 * setData fills both lists with the same parameters. setValue then copies a ContractPattern into
 * the fields and selects the listed ids. The getters read the trimmed text and the selected ids
 * back.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Настройки мастера создания договора по шаблону (режим шаблона "Мастер"): класс обработчика,
 * обязательные и необязательные параметры договора, режим тарифов.
 */
public class PatternMasterPanel
    extends JPanel
{
    private final BGTextField handlerClass = new BGTextField();
    private final BGTextField tariffMode = new BGTextField();
    private final BGUList<IdTitle> required = new BGUList<>();
    private final BGUList<IdTitle> optional = new BGUList<>();

    public PatternMasterPanel()
    {
        super( new GridBagLayout() );
        setBorder( new BGTitleBorder( " Мастер " ) );
        // Multiple-interval selection lets a user pick any set of parameters rather than one
        // contiguous range.
        required.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        optional.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        add( new JLabel( "Класс обработчика:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 5, 2, 5 ), 0, 0 ) );
        add( handlerClass, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        add( new JLabel( "Режим тарифов:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 5, 2, 5 ), 0, 0 ) );
        add( tariffMode, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        // Both lists sit side by side in one cell spanning the two grid columns; its weighty of 1
        // gives it all extra height, while the label rows keep their natural height.
        JPanel lists = new JPanel( new java.awt.GridLayout( 1, 2, 5, 0 ) );
        JScrollPane requiredPane = new JScrollPane( required );
        requiredPane.setBorder( new BGTitleBorder( " Обязательные параметры " ) );
        JScrollPane optionalPane = new JScrollPane( optional );
        optionalPane.setBorder( new BGTitleBorder( " Необязательные параметры " ) );
        lists.add( requiredPane );
        lists.add( optionalPane );
        add( lists, new GridBagConstraints( 0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Параметры договора, из которых выбираются параметры мастера.
     */
    public void setData( List<IdTitle> parameters )
    {
        // Both lists get the same entries, so one parameter may be selected as required and as
        // optional at once.
        required.setData( parameters );
        optional.setData( parameters );
    }

    /**
     * Call this after setData: select marks only entries already present in the list models.
     */
    public void setValue( ContractPattern pattern )
    {
        handlerClass.setText( pattern.getMasterHandlerClass() );
        tariffMode.setText( pattern.getMasterTariffMode() );
        select( required, pattern.getMasterRequiredParameterIds() );
        select( optional, pattern.getMasterOptionalParameterIds() );
    }

    private static void select( BGUList<IdTitle> list, Set<Integer> ids )
    {
        // The old selection is cleared first; codes missing from the list are skipped, and a null
        // set leaves nothing selected. With entries 10, 20 and 30 and ids {30, 10}, positions 0
        // and 2 are selected.
        list.clearSelection();
        for( int i = 0; i < list.getModel().getSize(); i++ )
        {
            if( ids != null && ids.contains( list.getModel().getElementAt( i ).getId() ) )
            {
                list.addSelectionInterval( i, i );
            }
        }
    }

    public String getHandlerClass()
    {
        // Trimmed text; a field holding only spaces gives an empty string.
        return handlerClass.getText().trim();
    }

    public String getMasterTariffMode()
    {
        return tariffMode.getText().trim();
    }

    public Set<Integer> getMasterRequiredParameterIds()
    {
        return ids( required );
    }

    public Set<Integer> getMasterOptionalParameterIds()
    {
        return ids( optional );
    }

    private static Set<Integer> ids( BGUList<IdTitle> list )
    {
        // LinkedHashSet keeps the order getSelectedValuesList returns, which is list order; for
        // the example above the result is {10, 30}.
        Set<Integer> result = new LinkedHashSet<>();
        for( IdTitle item : list.getSelectedValuesList() )
        {
            result.add( item.getId() );
        }
        return result;
    }
}
