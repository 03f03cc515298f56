/*
 * Checks by reflection that MessageProcessor's private static HANDLERS map agrees with the classes
 * in the handler source folder: each concrete MessageHandler there must be mapped from its public
 * NAME constant to itself, and the map may hold no other entries.
 */
package com.selretro.workforce.messaging;

import static org.junit.Assert.assertEquals;

import com.selretro.workforce.messaging.handler.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageProcessorTest {

    /** Each handler of messaging/handler is the one a message of its NAME goes to. */
    @Test
    public void everyHandlerIsReachedByItsName() throws Exception {
        Field registry = MessageProcessor.class.getDeclaredField("HANDLERS");
        registry.setAccessible(true);
        Map<?, ?> handlers = (Map<?, ?>) registry.get(null);
        int count = 0;
        // The folder path is relative to the working directory, so the test must run from the
        // module root.
        for (String file : new File("src/main/java/com/selretro/workforce/messaging/handler").list()) {
            Class<?> c = Class.forName(MessageHandler.class.getPackage().getName() + "." + file.replace(".java", ""));
            if (MessageHandler.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                assertEquals(c.getSimpleName(), c, handlers.get(c.getField("NAME").get(null)));
                count++;
            }
        }
        // Equal sizes mean no entry in the map lacks a matching class.
        assertEquals(count, handlers.size());
    }
}
