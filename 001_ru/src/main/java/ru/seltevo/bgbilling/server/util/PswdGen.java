/*
 * Generates random contract passwords from a fixed alphabet using SecureRandom, with the length
 * taken from the server setup.
 */
package ru.seltevo.bgbilling.server.util;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import java.security.SecureRandom;

/**
 * Случайный пароль договора: латинские буквы и цифры, не короче 8 знаков и не короче contract.password.min.length.
 */
public class PswdGen
{
    /**
     * 56 characters: letters and digits without l, o, I, O, 0 and 1, so each character adds about
     * 5.8 bits.
     */
    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    public static String generatePassword( DefaultServerSetup setup )
    {
        // A setting of 12 gives 12 characters; a setting of 5, or no setting, gives 8.
        int length = Math.max( 8, setup.getInt( "contract.password.min.length", 1 ) );
        StringBuilder result = new StringBuilder( length );
        for( int i = 0; i < length; i++ )
        {
            result.append( CHARS.charAt( random.nextInt( CHARS.length() ) ) );
        }
        return result.toString();
    }
}
