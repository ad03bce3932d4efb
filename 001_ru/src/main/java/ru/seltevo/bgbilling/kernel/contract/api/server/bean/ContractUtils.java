package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Проверки данных договора.
 */
public class ContractUtils
{
    /**
     * Проверка нового пароля договора (пароль и повтор); ошибка текстом или null.
     * Наименьшая длина - настройка contract.password.min.length (по умолчанию 1).
     */
    public static String checkPassword( Setup setup, String password1, String password2 )
    {
        if( Utils.isBlankString( password1 ) || password1.trim().length() < setup.getInt( "contract.password.min.length", 1 ) )
        {
            return "Пароль слишком короткий";
        }
        if( !password1.equals( password2 ) )
        {
            return "Пароли не совпадают";
        }
        return null;
    }

    /**
     * Запоминает адрес плательщика (e-mail или телефон для чека) в настройках договора модуля moduleId
     * (ключ customerAddress); пустой адрес не меняет настройку. Возвращает адрес.
     */
    public static String saveCustomerAddress( Connection con, int moduleId, int contractId, String customerAddress )
        throws BGException
    {
        if( Utils.notBlankString( customerAddress ) )
        {
            try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO contract_module_config SET cid=?, mid=?, `key`='customerAddress', value=?" ) )
            {
                ps.setInt( 1, contractId );
                ps.setInt( 2, moduleId );
                ps.setString( 3, customerAddress.trim() );
                ps.executeUpdate();
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }
        return customerAddress;
    }
}
