/*
 * Holds server-wide constants: default on/off flags, a built-in license server address,
 * configuration key names, job scheduler names and database table names. Extending BGBaseConstants
 * lets callers reach base and server constants through this one class. Key constants hold only the
 * lookup names used in configuration, never the configured values. Every field is a compile-time
 * constant, so code that uses them gets the value inlined and must be recompiled when a value here
 * changes.
 */
package ru.seltevo.bgbilling.server.bean;

import ru.seltevo.bgbilling.common.bean.BGBaseConstants;

public class Constants extends BGBaseConstants {
    /**
     * Default of false, paired by name with KEY_API_ENABLE below.
     */
    public static final boolean DEFAULT_API_ENABLE = false;

    /**
     * Default of false, paired by name with KEY_WEB_API_ENABLE below.
     */
    public static final boolean DEFAULT_WEB_API_ENABLE = false;

    /**
     * Built-in license server address; by name the fallback when KEY_LICENSE_SERVER_URL is not
     * configured.
     */
    public static final String LICENSE_SERVER_URL = "https://license.vendor.example/license";

    /**
     * Правило прав доступа на изменение параметров договора (group).
     */
    public static final String KEY_CONTRACT_PARAMETER_RULE_WRITE_GROUP = "contract.parameter.rule.write.group";

    /**
     * Правило прав доступа пользователей на изменение параметров договора (user).
     */
    public static final String KEY_CONTRACT_PARAMETER_RULE_WRITE_USER = "contract.parameter.rule.write.user";

    /**
     * Правило прав доступа на просмотр параметров договора (group).
     */
    public static final String KEY_CONTRACT_PARAMETER_RULE_READ_GROUP = "contract.parameter.rule.read.group";

    /**
     * Правило прав доступа пользователей на просмотр параметров договора (user).
     */
    public static final String KEY_CONTRACT_PARAMETER_RULE_READ_USER = "contract.parameter.rule.read.user";

    /**
     * Правило прав доступа на изменение параметров услуги (group).
     */
    public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_GROUP = "object.parameter.rule.write.group";

    /**
     * Правило прав доступа пользователей на изменение параметров услуги (user).
     */
    public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_USER = "object.parameter.rule.write.user";

    /**
     * Правило прав доступа на просмотр параметров услуги (group).
     */
    public static final String KEY_OBJECT_PARAMETER_RULE_READ_GROUP = "object.parameter.rule.read.group";

    /**
     * Правило прав доступа пользователей на просмотр параметров услуги (user).
     */
    public static final String KEY_OBJECT_PARAMETER_RULE_READ_USER = "object.parameter.rule.read.user";

    /**
     * Почта. Включить режим отладки
     */
    public static final String KEY_MAIL_DEBUG = "mail.debug";

    /**
     * Почта. Включить аутентификацию на SMTP сервере
     */
    public static final String KEY_MAIL_SMTP_AUTH = "mail.smtp.auth";

    /**
     * Почта. Имя пользователя на SMTP сервере
     */
    public static final String KEY_MAIL_SMTP_USER = "mail.smtp.user";

    /**
     * Почта. Пароль к SMTP серверу
     */
    public static final String KEY_MAIL_SMTP_PSWD = "mail.smtp.pswd";

    /**
     * Почта. Имя SMTP сервера
     */
    public static final String KEY_MAIL_SMTP_HOST = "mail.smtp.host";

    /**
     * Почта. Порт SMTP сервер, используемый для отправки писем
     */
    public static final String KEY_MAIL_SMTP_PORT = "mail.smtp.port";

    /** Почта. Тип протокола submitter */
    public static final String KEY_MAIL_SMTP_SUBMITTER = "mail.smtp.submitter";

    /** Почта. Имя хоста для отправки письма */
    public static final String KEY_MAIL_SMTP_LOCALHOST = "mail.smtp.localhost";

    /**
     * Почта. Адрес отправителя письма
     */
    public static final String KEY_MAIL_FROM_EMAIL = "mail.from.email";

    /**
     * Почта. Имя отправителя письма
     */
    public static final String KEY_MAIL_FROM_NAME = "mail.from.name";

    /**
     * Почта. Адрес получателя письма
     */
    public static final String KEY_MAIL_TO_EMAIL = "mail.to.email";

    /**
     * Почта. Имя получателя письма
     */
    public static final String KEY_MAIL_TO_NAME = "mail.to.name";

    /**
     * Почта. Кодировка письма
     */
    public static final String KEY_MAIL_ENCODING = "mail.encoding";

    /**
     * Key name for the on/off flag whose default is DEFAULT_API_ENABLE.
     */
    public static final String KEY_API_ENABLE = "api.enable";

    /**
     * Key name for the on/off flag whose default is DEFAULT_WEB_API_ENABLE.
     */
    public static final String KEY_WEB_API_ENABLE = "web.api.enable";

    /**
     * Key name for the directory path setting; the path itself comes from configuration.
     */
    public static final String KEY_TEMP_DIR_PATH = "temp.dir.path";

    /**
     * Alarm settings share the "alarm." prefix; these three constants are only the key names.
     */
    public static final String KEY_ALARM_MAIL = "alarm.mail";

    public static final String KEY_ALARM_DISABLED = "alarm.disabled";

    public static final String KEY_ALARM_SEND_TO_LOG = "alarm.send.to.log";

    /**
     * BGClient. Версия клиентского приложения.
     */
    public static final String KEY_BG_CLIENT_VERSION = "bg.client.version";

    /**
     * Сервер. Адрес сервера управления лицензиями.
     */
    public static final String KEY_LICENSE_SERVER_URL = "license.server.url";

    /**
     * Сервер. Лицензия. Название лицензии.
     */
    public static final String KEY_LICENSE_CONTRACT_TITLE = "license.contract.title";

    /**
     * Сервер. Лицензия. Пароль.
     */
    public static final String KEY_LICENSE_CONTRACT_PASSWORD = "license.contract.password";

    /**
     * Сервер. Лицензия. Идентификатор продукта.
     */
    public static final String KEY_LICENSE_PRODUCT_ID = "license.product.id";

    /**
     * Webhook address and token are read by these key names, so the token itself is kept in
     * configuration and not here.
     */
    public static final String KEY_TELEGRAM_WEBHOOK_URL = "telegram.webhook.url";

    public static final String KEY_TELEGRAM_WEBHOOK_TOKEN = "telegram.webhook.token";

    /**
     * Сервер. ФТП для сорм.
     */
    public static final String KEY_SORM_FTP_HOST     = "sorm.ftp.host";
    /**
     * Port, user and password keys belong to the same group as the host key documented above and
     * share its "sorm.ftp." prefix.
     */
    public static final String KEY_SORM_FTP_PORT     = "sorm.ftp.port";
    public static final String KEY_SORM_FTP_USER     = "sorm.ftp.user";
    public static final String KEY_SORM_FTP_PASSWORD = "sorm.ftp.password";

    /**
     * Scheduler names, not configuration keys: they contain no dots and are used as plain
     * identifiers.
     */
    public static final String JOB_SCHEDULER_NAME_RESERVE               = "reserve";
    public static final String JOB_SCHEDULER_NAME_CONTRACT_PERIOD       = "contract_period";

    /**
     * Сервер. email для автоматического пересчёта профиля.
     */
    public static final String KEY_AUTO_RECALCULATE_EMAIL               = "auto.recalculate.email";

    /**
     * Address tables, ordered from country down to house, plus a separate configuration table.
     */
    public static final String TABLE_ADDRESS_COUNTRY                          = "address_country";
    public static final String TABLE_ADDRESS_CITY                             = "address_city";
    public static final String TABLE_ADDRESS_AREA                             = "address_area";
    public static final String TABLE_ADDRESS_QUARTER                          = "address_quarter";
    public static final String TABLE_ADDRESS_STREET                           = "address_street";
    public static final String TABLE_ADDRESS_HOUSE                            = "address_house";
    public static final String TABLE_ADDRESS_CONFIG                           = "address_config";

    /**
     * ScriptUtils writes "contract" and "tariff_plan" directly into its SQL, so renaming a table
     * here does not change those queries.
     */
    public static final String TABLE_CONTRACT                                 = "contract";
    public static final String TABLE_CONTRACT_LIMIT_PERIOD                    = "contract_limit_period";
    public static final String TABLE_CONTRACT_LIMIT_MANAGE                    = "contract_limit_manage";
    public static final String TABLE_CONTRACT_LIMIT_MANAGE_MODE               = "contract_limit_manage_mode";
    /**
     * This log table uses a "log_" prefix, while the parameter log tables below use a "_log"
     * suffix.
     */
    public static final String TABLE_CONTRACT_LIMIT_MANAGE_MODE_LOG           = "log_contract_limit_manage_mode";

    public static final String TABLE_CONTRACT_PATTERN                         = "contract_pattern";
    public static final String TABLE_CONTRACT_PATTERN_SERVICES                = "contract_pattern_services";

    /**
     * Parameter tables are numbered by type: 1 string, 2 address, 3 email, 4 servicing person, 5
     * boolean, 6 date, 7 list, 8 contract. Phone and multilist tables use names instead of
     * numbers.
     */
    public static final String TABLE_CONTRACT_PARAMETERS_PREF                 = "contract_parameters_pref";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_STRING           = "contract_parameter_type_1";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_STRING_LOG       = "contract_parameter_type_1_log";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_ADDRESS          = "contract_parameter_type_2";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL            = "contract_parameter_type_3";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL_MAIL       = "contract_parameter_type_3_mail";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL_LOG        = "contract_parameter_type_3_log";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_SERVICING_PERSON = "contract_parameter_type_4";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_BOOLEAN          = "contract_parameter_type_5";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_DATE             = "contract_parameter_type_6";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_DATE_LOG         = "contract_parameter_type_6_log";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_LIST             = "contract_parameter_type_7";
    /**
     * Holds the allowed entries of list parameters; ScriptUtils.addContractParameter reads its id
     * and title columns by pid to turn a title into an id.
     */
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_LIST_VALUES      = "contract_parameter_type_7_values";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_CONTRACT         = "contract_parameter_type_8";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_CONTRACT_LOG     = "contract_parameter_type_8_log";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE            = "contract_parameter_type_phone";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE_ITEM       = "contract_parameter_type_phone_item";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE_LOG        = "contract_parameter_type_phone_log";

    /**
     * A multilist has four tables: the main table, a log, one row per chosen item, and the allowed
     * values.
     */
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST        = "contract_parameter_type_multilist";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_LOG    = "contract_parameter_type_multilist_log";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_ITEM   = "contract_parameter_type_multilist_item";
    public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_VALUES = "contract_parameter_type_multilist_values";
}
