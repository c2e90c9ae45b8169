/*
 * Creates business application objects by loading ru.cft.platform.business.<name> reflectively and
 * calling its no-argument constructor.
 */
package ru.cft.platform.business.impl;

// фабрика классов бизнес-приложения
public class BusinessApplicationFactoryImpl {

    public Object create( String name ) throws ReflectiveOperationException
    {
        return Class.forName( "ru.cft.platform.business." + name ).getDeclaredConstructor().newInstance();
    }
}
