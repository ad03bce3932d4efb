/*
 * Tab of contract modules with check marks, built on one PatternCheckTable named modules. The
 * editor loads the catalogue with setData and marks the pattern's modules from getModuleList with
 * setPatternData. resetData clears all marks. setRequestData puts the checked codes, comma
 * separated, into the request attribute modules and returns true.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.BorderLayout;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;

/**
 * Модули шаблона: отмеченные модули подключаются договору.
 */
public class PatternModuleTabPanel
    extends PatternBaseTabPanel
{
    private final PatternCheckTable table = new PatternCheckTable( this, "modules" );

    public PatternModuleTabPanel( Document moduleDoc )
    {
        setLayout( new BorderLayout() );
        add( table.getScrollPane( " Модули " ), BorderLayout.CENTER );
    }

    @Override
    public void setData( Document doc )
    {
        table.setData( this, doc );
    }

    @Override
    public void setPatternData( ContractPattern contractPattern )
    {
        table.check( contractPattern.getModuleList() );
    }

    @Override
    public void resetData()
    {
        table.check( null );
    }

    @Override
    public boolean setRequestData( Request request )
    {
        request.setAttribute( table.getParameterName(), table.getChecked() );
        return true;
    }
}
