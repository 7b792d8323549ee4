/*
 * Builds the application's object graph by hand in its constructor and keeps two results,
 * processor and pipeline. Construction runs bottom-up, with each object made before the objects
 * that take it, so the statement order must follow those dependencies. One cardService object is
 * shared by the emoji resources, the resources client, the ble resources and the scanner.
 * bleClientResources feeds both layers of processor as well as client2. The chain ends in a
 * BleVirtualCardScanner, which TextPipeline wraps as pipeline.
 */
package app.di;

import app.session.BleClient;
import app.session.BleVirtualCardScanner;

import android.content.Context;

import pipeline.TextPipeline;
import routing.RouteResolver;

public final class AppComponent {

    public static AppComponent instance;
    public static final androidx.emoji2.text.c_2 emojiConfig = new androidx.emoji2.text.c_2();
    public final TextPipeline pipeline;
    public final ConfigResources processor;

    public AppComponent(Context context) {
        ConfigLoadRunnable loadRunnable = new ConfigLoadRunnable();
        androidx.emoji2.text.c_2 cardService = new androidx.emoji2.text.c_2();
        BleClient client = new BleClient(context);
        androidx.emoji2.text.c_2 cardScanner = new androidx.emoji2.text.c_2();
        new PushBridge(cardScanner);
        new PushBridge(0);
        androidx.emoji2.text.c_2 aliasLoader = new androidx.emoji2.text.c_2();
        ContextEmojiLoader emojiLoader = new ContextEmojiLoader(context, aliasLoader);
        ConfigResources resourcesEmojiLoader = new ConfigResources(emojiLoader, cardService);
        androidx.emoji2.text.c_2 filterProcessor = new androidx.emoji2.text.c_2();
        androidx.emoji2.text.c_2 transactionsLoader = new androidx.emoji2.text.c_2();
        androidx.emoji2.text.c_2 errorReporter = new androidx.emoji2.text.c_2(transactionsLoader);
        BleClient bleClientResources = new BleClient(resourcesEmojiLoader, filterProcessor, errorReporter, cardService);
        androidx.emoji2.text.c_2 cardsMenuLoader = new androidx.emoji2.text.c_2();
        androidx.emoji2.text.c_2 listManager = new androidx.emoji2.text.c_2();
        ConfigResources bleResources = new ConfigResources(cardsMenuLoader, listManager, cardService);
        BleClient bleClientConfig = new BleClient(bleResources);
        ConfigResources viewPagerSetup = new ConfigResources(context);
        androidx.emoji2.text.c_2 cardManager = new androidx.emoji2.text.c_2();
        BleClient cachingMap = new BleClient(client, cardManager);
        ViewModelProducer viewModelProducer = new ViewModelProducer(context);
        // The resolver combines the caching client, the view-model producer, the config client and
        // the view-pager resources, all of which are built above.
        RouteResolver routeResolver = new RouteResolver(cachingMap, viewModelProducer, bleClientConfig, viewPagerSetup);
        ConfigResources configResources = new ConfigResources(bleClientResources, routeResolver);
        // processor wraps bleClientResources together with configResources, which itself holds
        // bleClientResources and the route resolver, so the same client is reached by two paths.
        this.processor = new ConfigResources(bleClientResources, configResources);
        androidx.emoji2.text.c_2 syncHandler = new androidx.emoji2.text.c_2();
        androidx.emoji2.text.c_2 bleVirtualCardScanner = new androidx.emoji2.text.c_2(syncHandler);
        androidx.emoji2.text.c_2 cardExtrasLoader = new androidx.emoji2.text.c_2(bleVirtualCardScanner);
        ViewModelProducer cachingUtilsCache = new ViewModelProducer(context, cardExtrasLoader);
        BleClient client2 = new BleClient(bleClientResources);
        BleVirtualCardScanner bleVirtualCardScanner1 = new BleVirtualCardScanner(this.processor, client2, cachingUtilsCache, loadRunnable, cardService);
        this.pipeline = new TextPipeline(bleVirtualCardScanner1);
    }
}
