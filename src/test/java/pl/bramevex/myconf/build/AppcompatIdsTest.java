package pl.bramevex.myconf.build;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class AppcompatIdsTest {

    @Test
    public void pinnedAppcompatIdsResolveToTheirOwnNames() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (String name : new String[] {"androidx.appcompat.R$layout", "androidx.appcompat.R$string"}) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
                    assertEquals(field.getName(), resources.getResourceEntryName(field.getInt(null)));
                    checked++;
                }
            }
        }
        assertEquals(79, checked);
    }
}
