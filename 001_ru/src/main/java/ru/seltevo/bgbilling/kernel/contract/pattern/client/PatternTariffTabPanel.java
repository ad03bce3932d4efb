/*
 * Tariff tab with two PatternCheckTable models stacked in a two-row grid: tariff groups above,
 * tariff plans below. Each step of the editor cycle runs on both tables, groups first. The request
 * therefore gets the attributes tariff_groups and tariffs, each a comma list of checked codes that
 * may be empty.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridLayout;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;

/**
 * Группы тарифов и тарифы шаблона: отмеченные назначаются договору.
 */
public class PatternTariffTabPanel
    extends PatternBaseTabPanel
{
    private final PatternCheckTable groups = new PatternCheckTable( this, "tariff_groups" );
    private final PatternCheckTable tariffs = new PatternCheckTable( this, "tariffs" );

    public PatternTariffTabPanel( Document moduleDoc )
    {
        setLayout( new GridLayout( 2, 1, 0, 5 ) );
        add( groups.getScrollPane( " Группы тарифов " ) );
        add( tariffs.getScrollPane( " Тарифы " ) );
    }

    @Override
    public void setData( Document doc )
    {
        groups.setData( this, doc );
        tariffs.setData( this, doc );
    }

    @Override
    public void setPatternData( ContractPattern contractPattern )
    {
        groups.check( contractPattern.getTariffGroupList() );
        // Plan entries may be strings of the form code:extra; check keeps only the code before the
        // colon when it matches rows.
        tariffs.check( contractPattern.getTariffPlanList() );
    }

    @Override
    public void resetData()
    {
        groups.check( null );
        tariffs.check( null );
    }

    @Override
    public boolean setRequestData( Request request )
    {
        request.setAttribute( groups.getParameterName(), groups.getChecked() );
        request.setAttribute( tariffs.getParameterName(), tariffs.getChecked() );
        return true;
    }
}
