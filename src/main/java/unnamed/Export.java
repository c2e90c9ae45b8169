/*
 * Base for commands that download modules listed in the versions file. run validates the -version
 * path and then calls the subclass's start, which can call export with a tag. export keeps the
 * matching properties in list and fetches each one as a Maven coordinate.
 */
package unnamed;

import com.beust.jcommander.ParametersDelegate;

import java.util.List;
import java.util.stream.Collectors;

import ru.cft.platform.buildmanager.utils.ParameterList;
import ru.cft.platform.configuration.utils.PropertiesXML;
import ru.cft.platform.configuration.utils.Utils;

public abstract class Export implements BMCommand {

    @ParametersDelegate
    protected ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
    @ParametersDelegate
    protected ParameterList.ExportParameters  exportParams = new ParameterList.ExportParameters();

    /**
     * Static, so it is shared by all instances, and it has to be assigned before export runs.
     */
    protected static String TARGET_FOLDER;
    protected List<PropertiesXML.Property> list;

    public abstract void start();

    @Override
    public void run()
    {
        vParams.validateCommonParameters();
        start();
    }

    // выкачивает модули с тегом mode в TARGET_FOLDER
    protected void export( String mode )
    {
        list = PropertiesXML.read( vParams.propsXml ).stream().filter( p -> mode.equals( p.getTag() ) ).collect( Collectors.toList() );
        for ( PropertiesXML.Property p : list )
            Utils.download( p.getGroupId() + ':' + p.getArtifactId() + ':' + p.getVersion() + (p.getArtifactId().endsWith( "-parent" ) ? ":pom" : ""), TARGET_FOLDER );
    }
}
