package pl.bramevex.myconf.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.datasync.SyncManager;
import pl.bramevex.myconf.datasync.listeners.UpdateListener;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.model.Congress;
import pl.bramevex.myconf.stubs.server.StubServer;

/**
 * Test fixture: the stub server on a copy of src/test/resources/data, the app pointed at it, and
 * (download()) congress 1 downloaded from it as the current congress, with user id 1.
 */
public class TestCongress {

    public final Context context = RuntimeEnvironment.getApplication();
    public final File folder;
    public final StubServer stub;
    public Congress congress;

    public TestCongress(File folder) throws Exception {
        this.folder = folder;
        Path source = Paths.get(getClass().getResource("/data").toURI());
        try (var files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path copy = folder.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(copy); else Files.copy(path, copy);
            }
        }
        stub = StubServer.start(folder);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ServerClient.PREFERENCE_SERVER_URL, stub.getBaseUrl()).commit();
        context.getSharedPreferences("congress_registry", Context.MODE_PRIVATE).edit().putInt("user_id", 1).commit();
        JsonObject catalog = JsonParser.parseString(ServerClient.get(context, "/congresses?filter=all&page=0")).getAsJsonObject();
        for (JsonElement entry : catalog.getAsJsonArray("congresses")) {
            if (entry.getAsJsonObject().get("id").getAsInt() == 1) {
                congress = new Gson().fromJson(entry, Congress.class).prepare();
            }
        }
    }

    /** Downloads congress 1 and makes it the current congress. */
    public TestCongress download() throws Exception {
        assertEquals(UpdateListener.UPDATED, sync(false));
        CongressRegistry.setCurrentCongressId(context, congress.getId());
        return this;
    }

    /** Syncs congress 1 and returns the update code. */
    public int sync(boolean force) throws Exception {
        AtomicInteger code = new AtomicInteger(1);
        new SyncManager().syncData(context, (c, updated) -> code.set(c), null, congress, force);
        waitFor(() -> code.get() != 1);
        return code.get();
    }

    /** Runs one statement on the congress's database (test setup). */
    public void exec(String sql, Object... args) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
        SQLiteDatabase db = helper.openDatabase();
        db.execSQL(sql, args);
        helper.close();
    }

    public File file(String relativePath) {
        return new File(folder, relativePath);
    }

    public void stop() {
        stub.stop();
        // A test that failed while holding the database's write lock must not block the next one.
        ReentrantReadWriteLock lock = DatabaseLocks.getLock(congress.getDatabaseName());
        while (lock.isWriteLockedByCurrentThread()) lock.writeLock().unlock();
    }

    /** Waits (idling the main looper) until the condition holds, and asserts that it does. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
