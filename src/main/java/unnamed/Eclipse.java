/*
 * Generates Eclipse project files by running the Maven eclipse:eclipse goal in the
 * BusinessApplication folder. The constructor takes parameter holders but stores none of them.
 */
package unnamed;

import ru.cft.platform.buildmanager.utils.ParameterList;
import ru.cft.platform.configuration.utils.Utils;

public class Eclipse {

    private static final String DIR = "BusinessApplication";

    public Eclipse( ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.PomParameters pomParams )
    {
    }

    // проект Eclipse для бизнес-приложения
    public void run()
    {
        Utils.mvn( DIR, null, "eclipse:eclipse" );
    }
}
