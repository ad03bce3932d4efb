package seltevo.billing.module.contract;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Подъезд и этаж квартиры по диапазонам дома: "1-36;37-72" - квартиры первого, второго... подъезда (этажа).
 */
public class AddressUtil
{
    /**
     * Номер подъезда квартиры flat; 0 - не найден.
     */
    public static int getEntrance( String entranceRange, int flat )
    {
        return indexOfRange( entranceRange, flat );
    }

    /**
     * Номер этажа квартиры flat; 0 - не найден.
     */
    public static int getFloor( String floorRange, int flat )
    {
        return indexOfRange( floorRange, flat );
    }

    private static int indexOfRange( String ranges, int flat )
    {
        String[] items = ranges.split( "[;,]" );
        for( int i = 0; i < items.length; i++ )
        {
            String[] bounds = items[i].trim().split( "-" );
            try
            {
                int from = Integer.parseInt( bounds[0].trim() );
                int to = bounds.length > 1 ? Integer.parseInt( bounds[1].trim() ) : from;
                if( from <= flat && flat <= to )
                {
                    return i + 1;
                }
            }
            catch( NumberFormatException e )
            {
                // диапазон задан неверно
            }
        }
        return 0;
    }

    /**
     * Номер дома из "12/1", "12а": цифры в начале ("12"); без цифр - "0".
     */
    public static String getHouse( String houseFrac )
    {
        return String.valueOf( House.getHouseAndFrac( houseFrac )[0] );
    }

    /**
     * Дробь дома: всё после номера ("/1", "а"), не null.
     */
    public static String getHouseFrac( String houseFrac )
    {
        return (String)House.getHouseAndFrac( houseFrac )[1];
    }
}
