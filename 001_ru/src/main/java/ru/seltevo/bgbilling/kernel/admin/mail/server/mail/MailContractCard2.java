package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо с карточкой договора.
 */
public class MailContractCard2
    extends MailData
{
}
