/*
 * Fixed set of tariff variable types. Each constant carries a code, a display title returned by
 * toString, and a value kind; fromCode maps a code back to a constant.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Типы переменных тарифа: код, название, вид значения (text, long, list) и модули, для которых тип есть (null - для любого).
 */
public enum TariffVarType
{
    COST( "cost", "Стоимость", "text", null ),
    TEXT( "text", "Строка", "text", null ),
    LONG( "long", "Целое число", "long", null ),
    /**
     * Every constant passes null modules, so each type is offered for any module.
     */
    TARIFF_PLAN( "tariffPlan", "Тарифный план", "list", null );

    private final String code;
    private final String title;
    private final String type;
    private final String[] moduleName;

    TariffVarType( String code, String title, String type, String[] moduleName )
    {
        this.code = code;
        this.title = title;
        this.type = type;
        this.moduleName = moduleName;
    }

    public String getCode()
    {
        return code;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public String[] getModuleName()
    {
        return moduleName;
    }

    public static TariffVarType fromCode( String code )
    {
        for( TariffVarType value : values() )
        {
            if( value.code.equals( code ) )
            {
                return value;
            }
        }
        // Unknown or null codes fall back to TEXT instead of failing, since code.equals on null is
        // false.
        return TEXT;
    }

    @Override
    public String toString()
    {
        // Returns the title so the constant displays by its name wherever toString is used.
        return title;
    }
}
