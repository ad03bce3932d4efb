package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

/**
 * Способы входа абонентов: по модулю - список режимов из настройки auth.mode[.&lt;модуль&gt;]
 * (0 - номер и пароль договора, по умолчанию).
 */
public class AuthModes
{
    private static final Logger logger = LogManager.getLogger();

    /** вход по номеру (title) и паролю договора */
    public static final int MODE_CONTRACT = 0;

    /**
     * Режимы входа модуля moduleId в authModes (модуль - его режимы).
     */
    public static void loadConfig( Setup setup, int moduleId, Map<Integer, List<Integer>> authModes )
    {
        String key = moduleId > 0 ? "auth.mode." + moduleId : "auth.mode";
        List<Integer> modes = new ArrayList<>( Utils.toIntegerList( setup.get( key, String.valueOf( MODE_CONTRACT ) ) ) );
        authModes.put( moduleId, modes );
    }

    /**
     * Учётная запись по логину в модуле authModuleId (пусто - 0) по его режимам входа; нет - null.
     */
    public static ModuleUser findModuleUserUserByLogin( String login, String authModuleId, Map<Integer, List<Integer>> authModes )
    {
        int moduleId = Utils.parseInt( authModuleId, 0 );
        List<Integer> modes = authModes.get( moduleId );
        if( Utils.isBlankString( login ) || modes == null || !modes.contains( MODE_CONTRACT ) )
        {
            return null;
        }
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); ContractManager contractManager = new ContractManager( con ) )
        {
            Contract contract = contractManager.getContractByTitle( login.trim() );
            return contract != null ? new ModuleUser( moduleId, contract.getTitle(), contract.getPswd(), contract.getId(), contract.getTitle() ) : null;
        }
        catch( Exception e )
        {
            logger.error( e.getMessage(), e );
            return null;
        }
    }
}
