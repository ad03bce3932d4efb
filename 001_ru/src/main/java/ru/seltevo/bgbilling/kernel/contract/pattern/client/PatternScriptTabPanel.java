/*
 * Tab of behaviour scripts with check marks, built on one PatternCheckTable named scripts. setData
 * loads the script catalogue and setPatternData marks the codes from getScriptList. resetData
 * unchecks every row. setRequestData stores the checked codes, joined by commas, in the request
 * attribute scripts and always returns true.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.BorderLayout;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;

/**
 * Скрипты поведения шаблона: отмеченные скрипты назначаются договору.
 */
public class PatternScriptTabPanel
    extends PatternBaseTabPanel
{
    private final PatternCheckTable table = new PatternCheckTable( this, "scripts" );

    public PatternScriptTabPanel( Document moduleDoc )
    {
        setLayout( new BorderLayout() );
        add( table.getScrollPane( " Скрипты поведения " ), BorderLayout.CENTER );
    }

    @Override
    public void setData( Document doc )
    {
        table.setData( this, doc );
    }

    @Override
    public void setPatternData( ContractPattern contractPattern )
    {
        table.check( contractPattern.getScriptList() );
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
