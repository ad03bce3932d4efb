package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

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
}
