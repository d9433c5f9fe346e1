/*
 * Runs JavaFX view loading inside a mocked Spring context. startFx starts the toolkit once and
 * routes every getBean to controller(). It also stubs the shared settings mock with a temporary
 * working dir before any view loads. Mocks come from bean(), which keeps one per type in BEANS and
 * answers through SHARED, so nested service calls reach the same cached mocks instead of null. All
 * FX work goes through onFx, which runs a task on the FX thread and hands its result or exception
 * back to the test thread.
 */
package com.evtazo.joyspace.home.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.fastjson2.JSONArray;
import com.evtazo.joyspace.home.component.AiProductGridCell;
import com.evtazo.joyspace.home.component.AiProductHBoxCell;
import com.evtazo.joyspace.home.component.config.AiProductCellConfig;
import com.evtazo.joyspace.home.model.AiProduct;
import com.evtazo.joyspace.home.model.Constant;
import com.evtazo.joyspace.home.service.BuiltInTemplateService;
import com.evtazo.joyspace.home.service.SettingService;
import com.evtazo.joyspace.home.ui.TemplateManagementController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.stubbing.Answer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Loads each view through FXMLHelper with its real controller, whose Spring beans are mocks, and
 * checks that every field and handler the controller names is in the view.
 */
class FxmlLoadTest {

    /** @FXML methods that are not event handlers of the view: a listener, and a hold-to-show pair the toggle binding replaced. */
    private static final Set<String> NOT_IN_VIEW = Set.of("initialize", "onActiveChanged", "onViewPasswordBtnPressed", "onViewPasswordBtnReleased");

    /**
     * One mock per type for the whole class, filled lazily by bean(). The map is static, so
     * stubbing done in startFx is seen by every test.
     */
    private static final Map<Class<?>, Object> BEANS = new HashMap<>();

    /** MediaPlayer needs an audio output; without one the product picker's voice prompt throws. */
    private static boolean audioOutput;

    /** Beans answer "" for strings and the shared bean for the program's own interfaces. */
    private static final Answer<Object> SHARED = invocation -> {
        Class<?> type = invocation.getMethod().getReturnType();
        if (type == String.class) {
            return "";
        }
        // Only the program's own interfaces get a cached mock; every other type gets Mockito's
        // default answer (null, 0, false or an empty collection).
        if (type.isInterface() && type.getName().startsWith("com.evtazo.")) {
            return bean(type);
        }
        return RETURNS_DEFAULTS.answer(invocation);
    };

    @BeforeAll
    static void startFx(@TempDir Path workingDir) {
        // An assumption failure in @BeforeAll aborts every test of the class, so without a display
        // nothing here runs.
        assumeTrue(System.getenv("DISPLAY") != null, "no display for JavaFX");
        try {
            // Platform.startup may run only once per JVM. A repeat throws IllegalStateException,
            // which is ignored because the toolkit is already usable.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // toolkit already started by another test
        }
        ApplicationContext context = mock(ApplicationContext.class);
        // Each lookup by class is answered by controller(), which builds a new instance every time
        // it is called.
        when(context.getBean(any(Class.class))).thenAnswer(invocation -> controller(invocation.getArgument(0)));
        FXMLHelper.setApplicationContext(context);
        // The stub is on the cached mock, so every later bean(SettingService.class), including
        // those injected into controllers, reports the temporary dir.
        when(bean(SettingService.class).getWorkingDir()).thenReturn(workingDir.toString());
        // the product picker sets the template's image slots before the take-photo screen opens
        Constant.session.setUserImageJsonArray(new JSONArray());
        try {
            // Probes for audio once by building a player for a bundled sound on the FX thread. An
            // exception, which onFx passes back wrapped, marks audio as absent.
            audioOutput = onFx(() -> new MediaPlayer(new Media(FxmlLoadTest.class.getResource("/voice/select_product.wav").toString()))) != null;
        } catch (Exception noAudio) {
            audioOutput = false;
        }
    }

    @ParameterizedTest
    @CsvSource({
            "/fxml/StartUpError.fxml, onCopyErrorText onExit",
            "/fxml/HomeInit.fxml, ''",
            "/fxml/Settings.fxml, ''",
            "/fxml/HotFolder.fxml, ''",
            "/fxml/HotFolderCell.fxml, ''",
            "/fxml/ImageMarginAdjuster.fxml, ''",
            "/fxml/PasswordDialog.fxml, ''",
            "/fxml/AdSetScene.fxml, takeCamera",
            "/fxml/TemplateManagement.fxml, ''",
            "/fxml/TransparentDetect.fxml, ''",
            "/fxml/BeautyFilter.fxml, ''",
            "/fxml/camera/main.fxml, close",
            "/fxml/camera/productMain.fxml, close addPageNum reducePageNum changeGroup",
            "/fxml/camera/previewPhotoByControlsfx.fxml, exit",
            "/fxml/camera/aiPeopleExample.fxml, exit",
            "/fxml/camera/takePhoto.fxml, returnProduct",
            "/fxml/camera/previewPhoto.fxml, exit toPrinter",
            "/fxml/camera/aiBlindMain.fxml, exit toPrinter",
            "/fxml/camera/aiBlindShowChange.fxml, exit toPay",
            "/fxml/camera/aiBlindPay.fxml, exit",
            "/fxml/camera/idCardTemp.fxml, exit",
    })
    void viewLoadsWithEveryFieldAndHandlerOfItsController(String path, String handlers) throws Exception {
        // Only the product picker needs audio; every other view still runs without it.
        assumeTrue(audioOutput || !path.endsWith("productMain.fxml"), "no audio output for the voice prompt");
        // The raw FXML text is read for the string checks below. A missing resource makes
        // getResourceAsStream return null, and this line then throws.
        String view = new String(FxmlLoadTest.class.getResourceAsStream(path).readAllBytes(), StandardCharsets.UTF_8);
        FXMLHelper.LoadResult<Object> result = onFx(() -> {
            FXMLHelper.LoadResult<Object> loaded = FXMLHelper.loadFXML(FXMLHelper.class, path);
            if (loaded != null) {
                // laid out as on screen: skins ask the controller's converters for empty values
                new Scene(loaded.node);
                // applyCss and layout force the skins to be created, which is when they call the
                // controller. CSS is applied only to nodes in a scene, hence the Scene built just
                // before.
                loaded.node.applyCss();
                loaded.node.layout();
            }
            return loaded;
        });
        // loadFXML answers null on failure, so this check turns a load error into a clear test
        // failure.
        assertNotNull(result, path + " failed to load (see the stack trace above)");
        Object controller = result.controller;
        assertNotNull(controller, path + " names no controller");

        // Walks up to Object, so fields and handlers declared in base controller classes are
        // checked too.
        for (Class<?> type = controller.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // FXMLLoader injects public fields by fx:id even without @FXML, so public
                // javafx.scene fields count as view fields too.
                boolean publicView = Modifier.isPublic(field.getModifiers()) && field.getType().getName().startsWith("javafx.scene");
                if (field.isAnnotationPresent(FXML.class) || publicView) {
                    field.setAccessible(true);
                    // A field still null after loading means no element in the view carries that
                    // fx:id.
                    assertNotNull(field.get(controller), path + " lacks fx:id " + field.getName());
                }
            }
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(FXML.class) && !NOT_IN_VIEW.contains(method.getName())) {
                    // Looks for the literal "#name" as written in an attribute such as
                    // onAction="#name". A handler wired any other way fails this check, hence the
                    // NOT_IN_VIEW exceptions.
                    assertTrue(view.contains("\"#" + method.getName() + "\""), path + " never calls " + method.getName());
                }
            }
        }
        // Extra handlers from the CSV row must appear too. An empty cell splits into one empty
        // string, which passes.
        for (String handler : handlers.split(" ")) {
            assertTrue(handler.isEmpty() || view.contains("\"#" + handler + "\""), path + " never calls " + handler);
        }
    }

    @Test
    void viewsWithoutControllerOfTheirOwnLoad() throws Exception {
        onFx(() -> {
            // the product cells load their item views into themselves and refuse missing fields
            new AiProductGridCell(new AiProductCellConfig());
            new AiProductHBoxCell(new AiProduct(), new AiProductCellConfig(), null);
            // This view has no controller of its own, so it goes through a plain FXMLLoader rather
            // than FXMLHelper.
            Scene scene = new Scene(FXMLLoader.<Parent>load(FxmlLoadTest.class.getResource("/fxml/camera/previewProduct.fxml")));
            Constant.setExitAndDao(scene);
            // The lookup proves that the view holds an element with id exitBtn and that it is a
            // Button.
            assertInstanceOf(Button.class, scene.lookup("#exitBtn"));
            return null;
        });
    }

    @Test
    void theBuiltInTemplateIsCopiedIntoAFreshWorkingDirAndListed() throws Exception {
        BuiltInTemplateService builtIn = new BuiltInTemplateService();
        builtIn.setSettingService(bean(SettingService.class));
        // Copies the bundled template into the mocked working dir, which is the fresh temporary
        // dir stubbed in startFx.
        builtIn.initializeBuiltInTemplates();

        String status = onFx(() -> {
            FXMLHelper.LoadResult<TemplateManagementController> loaded =
                    FXMLHelper.loadFXML("/fxml/TemplateManagement.fxml");
            // The status label is read on the FX thread, after loadTemplates has scanned the
            // working dir.
            loaded.controller.loadTemplates();
            return ((Label) loaded.node.lookup("#statusLabel")).getText();
        });
        // The label text must match exactly, count included.
        assertEquals("共找到 1 个模板", status);
    }

    /**
     * Called from both the test thread and the FX thread, by way of controller(). The same type
     * always yields the same mock.
     */
    private static <T> T bean(Class<T> type) {
        Object bean = BEANS.get(type);
        if (bean == null) {
            bean = mock(type, SHARED);
            BEANS.put(type, bean);
        }
        return type.cast(bean);
    }

    /** Builds a controller as Spring would, with its injected beans replaced by mocks. */
    private static Object controller(Class<?> type) throws Exception {
        // Needs a no-argument constructor, which may be private; a controller with only other
        // constructors fails here.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object controller = constructor.newInstance();
        for (Class<?> k = type; k != Object.class; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                // Only @Autowired and @Resource fields are filled, in this class and its
                // superclasses. Constructor and setter injection are left empty.
                if (field.isAnnotationPresent(Autowired.class) || field.isAnnotationPresent(Resource.class)) {
                    field.setAccessible(true);
                    field.set(controller, bean(field.getType()));
                }
            }
        }
        return controller;
    }

    /**
     * An exception in the task comes back from get wrapped in an ExecutionException, and a task
     * still running after 60 s makes get throw TimeoutException. onFx must not be called on the FX
     * thread itself, because it would then wait on work queued behind it.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                done.complete(call.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.get(60, TimeUnit.SECONDS);
    }
}
