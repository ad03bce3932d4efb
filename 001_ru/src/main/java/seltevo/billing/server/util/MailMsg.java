/*
 * Builds and sends one MIME message per sendMessage call from the server setup and a MailData
 * bean. SMTP keys are copied from the setup into a fresh Properties object and Session on every
 * call. The sender, recipients, subject and each MailData part form a multipart message, which
 * Transport.send delivers with or without credentials depending on the auth flag. Mail and
 * encoding failures come back as BGException with the cause attached.
 */
package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.server.bean.Constants;
import ru.seltevo.common.Utils;

/**
 * Отправка писем через SMTP-сервер настроек (mail.smtp.host, mail.smtp.port, mail.smtp.auth, mail.smtp.user, mail.smtp.pswd,
 * mail.from.email, mail.from.name, mail.encoding, mail.debug).
 */
public class MailMsg
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * The only state kept: nothing from the setup is cached, as every value is read again inside
     * each sendMessage call.
     */
    private final DefaultServerSetup setup;

    public MailMsg( DefaultServerSetup setup )
    {
        this.setup = setup;
    }

    public void sendMessage( MailData mailData )
        throws BGException
    {
        Properties props = new Properties();
        // Only keys that have a value in the setup go into the properties, so JavaMail's own
        // defaults cover the rest. The SMTP user and password are not among them; they are passed
        // to Transport.send below.
        for( String key : new String[] { Constants.KEY_MAIL_SMTP_HOST, Constants.KEY_MAIL_SMTP_PORT, Constants.KEY_MAIL_SMTP_AUTH,
                                         Constants.KEY_MAIL_SMTP_LOCALHOST, Constants.KEY_MAIL_SMTP_SUBMITTER, Constants.KEY_MAIL_DEBUG } )
        {
            String value = setup.get( key, null );
            if( value != null )
            {
                props.put( key, value );
            }
        }
        // The encoding, UTF-8 by default, is used for both the sender's display name and the
        // subject. An unsupported name makes the InternetAddress constructor throw
        // UnsupportedEncodingException, which is caught below.
        String encoding = setup.get( Constants.KEY_MAIL_ENCODING, "UTF-8" );
        try
        {
            Session session = Session.getInstance( props );
            MimeMessage message = new MimeMessage( session );
            String from = setup.get( Constants.KEY_MAIL_FROM_EMAIL, null );
            // Without a from address no From header is set here, and the sender is left to
            // JavaMail's session defaults.
            if( from != null )
            {
                message.setFrom( new InternetAddress( from, setup.get( Constants.KEY_MAIL_FROM_NAME, "" ), encoding ) );
            }
            // Recipients arrive as one comma-separated string for InternetAddress.parse. A
            // malformed address fails with AddressException, a MessagingException, before anything
            // is sent.
            message.setRecipients( Message.RecipientType.TO, InternetAddress.parse( mailData.getRecipients() ) );
            message.setSubject( mailData.getSubject(), encoding );
            MimeMultipart multipart = new MimeMultipart();
            for( MailData.Part part : mailData.getParts() )
            {
                MimeBodyPart bodyPart = new MimeBodyPart();
                // Each part's bytes become a separate body part with its own content type and
                // disposition. A file name is attached only when it is not blank.
                bodyPart.setDataHandler( new DataHandler( new ByteArrayDataSource( part.data(), part.contentType() ) ) );
                bodyPart.setDisposition( part.disposition() );
                if( Utils.notBlankString( part.fileName() ) )
                {
                    bodyPart.setFileName( part.fileName() );
                }
                multipart.addBodyPart( bodyPart );
            }
            message.setContent( multipart );
            // With mail.smtp.auth true, the user and password from the setup are given to
            // Transport.send, and either one that is missing becomes an empty string.
            if( setup.getBoolean( Constants.KEY_MAIL_SMTP_AUTH, false ) )
            {
                Transport.send( message, setup.get( Constants.KEY_MAIL_SMTP_USER, "" ), setup.get( Constants.KEY_MAIL_SMTP_PSWD, "" ) );
            }
            else
            {
                Transport.send( message );
            }
            logger.info( "Письмо \"" + mailData.getSubject() + "\" отправлено: " + mailData.getRecipients() );
        }
        catch( MessagingException | java.io.UnsupportedEncodingException e )
        {
            // Both caught exception types are wrapped with the original as cause, so callers
            // handle only BGException.
            throw new BGException( "Письмо не отправлено: " + e.getMessage(), e );
        }
    }
}
