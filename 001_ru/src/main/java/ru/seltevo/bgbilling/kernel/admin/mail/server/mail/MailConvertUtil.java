package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо из скриптов импорта (ConvertUtil.sendMail).
 */
public class MailConvertUtil
    extends MailData
{
}
