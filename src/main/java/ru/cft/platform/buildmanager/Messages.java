/*
 * Looks up texts in the ru.cft.platform.buildmanager.messages bundle, which is loaded once when
 * the class initializes.
 */
package ru.cft.platform.buildmanager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( "ru.cft.platform.buildmanager.messages" );

    public static String getString( String key )
    {
        try
        {
            return RESOURCE_BUNDLE.getString( key );
        }
        catch (MissingResourceException e)
        {
            // A missing key yields the key wrapped in exclamation marks, e.g.
            // "!BuildManager.NoCommand!", rather than an exception.
            return '!' + key + '!';
        }
    }
}
