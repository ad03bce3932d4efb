package ru.seltevo.bgbilling.kernel.contract.config.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Access to the contract_module_config table, scoped to one module id. Id 0 holds billing-wide
 * settings.
 */
public class ContractModuleConfigDao
    extends AbstractContractConfig
{
    public ContractModuleConfigDao( Connection con, int moduleId )
    {
        super( "contract_module_config", con, moduleId );
    }

    /**
     * Дополнительно в контрактный конфиг, 0 модульный: payment.email
     * 
     * Пытаемся установить email получателя чека: сначала из конфига модуля, затем из 0 модульного конфига.
     */
    public static String getPaymentEmail( final Connection con, final int moduleId, final int contractId )
        throws BGException
    {
        String address = "";

        try (ContractModuleConfigDao dao = new ContractModuleConfigDao( con, moduleId ))
        {
            // Any non-blank customerEmail is accepted here without checking for "@".
            address = dao.get( contractId, "customerEmail" );

            if( Utils.notBlankString( address ) )
                return address;

            // поиск поля address
            address = dao.get( contractId, "customerAddress" );

            // customerAddress counts as an email only when it contains "@".
            if( Utils.notBlankString( address ) )
                if( address.contains( "@" ) )
                    return address;
        }

        // поиск общий модульный конфиг, на уровне биллинга
        try (ContractModuleConfigDao dao = new ContractModuleConfigDao( con, 0 ))
        {
            // The module-0 fallback is used only when the module's own config gave nothing usable.
            address = dao.get( contractId, "payment.email" );

            // A blank result is returned as an empty string.
            if( !Utils.notBlankString( address ) )
                return "";

            return address;
        }
    }

    /**
     * Дополнительно в контрактный конфиг, 0 модульный: payment.phone
     * 
     * Пытаемся определить телефон получателя чека: сначала из конфига модуля, затем из 0 модульного конфига.
     */
    public static String getPaymentPhone( final Connection con, final int moduleId, final int contractId )
        throws BGException
    {
        String phone = "";

        // текущий модуль
        try (ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( con, moduleId ))
        {
            // где по идее должен лежать телефон
            phone = contractModuleConfigDao.get( contractId, "customerAddress" );

            if( Utils.notBlankString( phone ) )
                if( !phone.contains( "@" ) )
                    return phone;
        }

        // настройки биллинга, 0 модульные конфиги
        try (ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( con, 0 ))
        {
            // параметр для телефона из настроек
            phone = contractModuleConfigDao.get( contractId, "payment.phone" );

            // A blank payment.phone gives an empty string.
            if( !Utils.notBlankString( phone ) )
                return "";
        }

        return phone;
    }

    /**
     * Дополнительно в контрактный конфиг, 0 модульный: payment.email, payment.phone.
     * 
     * Метод пытается определить минимум одно поле для отправки чека, email или телефон.
     */
    public static String getPaymentCheckAddress( Connection con, int moduleId, int contractId )
        throws BGException
    {
        String address = "";

        // Order: customerEmail with "@", then any non-blank customerAddress (email or phone), then
        // module-0 payment.email, then payment.phone.
        try (ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( con, moduleId ))
        {
            // контрактные настройки, customerEmail
            address = contractModuleConfigDao.get( contractId, "customerEmail" );

            // Unlike getPaymentEmail, customerEmail is used here only when it contains "@".
            if( Utils.notBlankString( address ) )
                if( address.contains( "@" ) )
                    return address;

            // контрактные настройки, customerAddress
            address = contractModuleConfigDao.get( contractId, "customerAddress" );

            // пусть это будет телефон
            if( Utils.notBlankString( address ) )
                return address;
        }

        // поиск в 0 модульных настройках биллинга
        try (ContractModuleConfigDao contractModuleConfigDao = new ContractModuleConfigDao( con, 0 ))
        {
            // параметр для email из настроек
            address = contractModuleConfigDao.get( contractId, "payment.email" );

            if( Utils.notBlankString( address ) )
                return address;

            // параметр для телефона из настроек
            address = contractModuleConfigDao.get( contractId, "payment.phone" );

            // When all four sources are blank, the result is an empty string.
            if( !Utils.notBlankString( address ) )
                return "";
        }

        return address;
    }
}
