package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Режим автоплатежа: выключен, раз в неделю, раз в месяц, автоматически (при малом балансе).
 */
public enum AutopaymentMode
{
    OFF( 0 ), WEEK( 1 ), MONTH( 2 ), AUTO( 3 );

    private final int code;

    AutopaymentMode( int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public static AutopaymentMode getByCode( int code )
    {
        for( AutopaymentMode mode : values() )
        {
            if( mode.code == code )
            {
                return mode;
            }
        }
        return OFF;
    }
}
