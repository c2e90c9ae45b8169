/*
 * Registers three JCommander subcommands (app, optimize, bundle), parses the arguments and
 * dispatches to the chosen one. Any ParameterException prints its message and the usage text, then
 * exits with status 1.
 */
package ru.cft.platform.buildmanager;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import ru.cft.platform.buildmanager.utils.ParameterList;
import unnamed.Application;
import unnamed.ApplicationOptimize;
import unnamed.BMCommand;
import unnamed.Bundle;

public class BuildManager {

    public static void main( String[] args )
    {
        ApplicationOptimize optimize = new ApplicationOptimize( new ParameterList.SchemaParameters(), new ParameterList.VersionParameters(), new ParameterList.OptimizeParameters(), new ParameterList.PomParameters() );
        JCommander jc = JCommander.newBuilder().programName( "buildmanager" ).addCommand( "app", new Application() ).addCommand( "optimize", optimize ).addCommand( "bundle", new Bundle() ).build();
        try
        {
            jc.parse( args );
            String command = jc.getParsedCommand();
            // With no subcommand the parsed command is null, so it is turned into a
            // ParameterException to get the same usage-and-exit handling.
            if (command == null)
                throw new ParameterException( Messages.getString( "BuildManager.NoCommand" ) );
            if ("optimize".equals( command ))
                optimize.start();
            else
                ((BMCommand) jc.getCommands().get( command ).getObjects().get( 0 )).run();
        }
        catch (ParameterException e)
        {
            System.out.println( e.getMessage() );
            jc.usage();
            System.exit( 1 );
        }
    }
}
