/*
 * Wires the application's object graph. It builds providers once from an AppModule, a
 * NetworkModule and the Application, then uses them to construct repositories, view models and a
 * view model factory, and to fill fields of activities, fragments, services and a receiver.
 * Providers wrapped in DoubleCheck hold one instance for the component's life, so the HTTP client,
 * resources, preferences, API, database helper, authentication manager, audio helper and audio
 * manager are shared, while repositories and view models are rebuilt on every request. Instances
 * are created only through the Builder, which requires the Application before build.
 */
package com.velrotor.reader.core.di.app;

import android.app.Application;

import androidx.lifecycle.ViewModel;

import com.velrotor.reader.BaseFragment_MembersInjector;
import com.velrotor.reader.DynamicActivityViewModel;
import com.velrotor.reader.DynamicActivityViewModel_Factory;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.VersionActivity;
import com.velrotor.reader.VersionActivity_MembersInjector;
import com.velrotor.reader.audio.network.AudioRepository;
import com.velrotor.reader.audio.network.AudioRepository_Factory;
import com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel;
import com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel_Factory;
import com.velrotor.reader.audio.ui.KioskAudioFragment;
import com.velrotor.reader.audio.ui.KioskAudioViewModel;
import com.velrotor.reader.audio.ui.KioskAudioViewModel_Factory;
import com.velrotor.reader.audio.ui.player.AudioPlayerUIBottomSheet;
import com.velrotor.reader.audio.ui.player.AudioPlayerUIBottomSheet_MembersInjector;
import com.velrotor.reader.audio.ui.player.AudioPlayerUIViewModel;
import com.velrotor.reader.audio.ui.player.AudioPlayerUIViewModel_Factory;
import com.velrotor.reader.audio.utils.AudioPlayerHelper;
import com.velrotor.reader.audio.utils.AudioPlayerManager;
import com.velrotor.reader.audio.utils.AudioStreamingService;
import com.velrotor.reader.audio.utils.AudioStreamingService_MembersInjector;
import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.network.api.ContentApi;
import com.velrotor.reader.base.preferences.AppPrefs;
import com.velrotor.reader.base.utils.VolatileResources;
import com.velrotor.reader.core.authenticate.AuthenticateManager;
import com.velrotor.reader.core.di.factory.ViewModelFactory;
import com.velrotor.reader.core.di.network.NetworkModule;
import com.velrotor.reader.core.di.network.NetworkModule_ProvideContentApiFactory;
import com.velrotor.reader.core.di.network.NetworkModule_ProvideDatabaseHelperFactory;
import com.velrotor.reader.core.di.network.NetworkModule_ProvideOkHttpClientFactory;
import com.velrotor.reader.core.di.network.NetworkModule_ProvideRetrofitBaseFactory;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.model.network.DownloadJobService_MembersInjector;
import com.velrotor.reader.model.network.TeaserRepository;
import com.velrotor.reader.model.network.TeaserRepository_Factory;
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.AutoDownloadReceiver_MembersInjector;
import com.velrotor.reader.repository.KioskRepository;
import com.velrotor.reader.repository.KioskRepository_Factory;
import com.velrotor.reader.ui.BuyFragment;
import com.velrotor.reader.ui.BuyFragment_MembersInjector;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.KioskActivity_MembersInjector;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.LoginBuyActivity_MembersInjector;
import com.velrotor.reader.ui.kioskcontent.KioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskContentFragment_MembersInjector;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Provider fields are assigned once in initialize and read afterwards without locking; the
   * DoubleCheck-wrapped ones create their object lazily on the first get.
   */
  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<Application> applicationProvider;

  private Provider<VolatileResources> volatileResourcesProvider;

  private Provider<AppResources> appResourcesProvider;

  private Provider<AppPrefs> appPrefsProvider;

  private Provider<Retrofit.Builder> retrofitBuilderProvider;

  private Provider<ContentApi> contentApiProvider;

  private Provider<DatabaseHelper> databaseHelperProvider;

  private Provider<AuthenticateManager> authenticateManagerProvider;

  private Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  /**
   * Unscoped: each get builds a new TeaserRepository, and so does every provider that depends on
   * it.
   */
  private Provider<TeaserRepository> teaserRepositoryProvider;

  private Provider<AudioRepository> audioRepositoryProvider;

  private Provider<FloatingAudioPlayerViewModel> floatingAudioPlayerViewModelProvider;

  private Provider<KioskRepository> kioskRepositoryProvider;

  private Provider<AudioPlayerManager> audioPlayerManagerProvider;

  private Provider<KioskAudioViewModel> kioskAudioViewModelProvider;

  private Provider<DynamicActivityViewModel> dynamicActivityViewModelProvider;

  private Provider<AudioPlayerUIViewModel> audioPlayerUIViewModelProvider;

  /**
   * Order matters here. Each create call captures the current value of earlier fields, so a
   * provider must be assigned before any line that passes it, and moving a line up would capture
   * null. For example, the Retrofit builder provider needs the client, resources and preferences
   * providers set on the lines before it.
   */
  private void initialize(final AppModule appModuleParam,
      final NetworkModule networkModuleParam, final Application applicationParam) {
    // DoubleCheck creates the client lazily, with thread-safe initialization, and reuses it
    // afterwards.
    this.okHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(networkModuleParam));
    // The Application passed to the Builder is exposed as a provider that always returns that same
    // object.
    this.applicationProvider = InstanceFactory.create(applicationParam);
    this.volatileResourcesProvider = DoubleCheck.provider(AppModule_ProvideVolatileResourcesFactory.create(appModuleParam, applicationProvider));
    this.appResourcesProvider = DoubleCheck.provider(AppModule_ProvideAppResourcesFactory.create(appModuleParam, applicationProvider, volatileResourcesProvider));
    this.appPrefsProvider = DoubleCheck.provider(AppModule_ProvideUserPrefFactory.create(appModuleParam));
    this.retrofitBuilderProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitBaseFactory.create(networkModuleParam, okHttpClientProvider, appResourcesProvider, appPrefsProvider));
    this.contentApiProvider = DoubleCheck.provider(NetworkModule_ProvideContentApiFactory.create(networkModuleParam, retrofitBuilderProvider, appResourcesProvider));
    this.databaseHelperProvider = DoubleCheck.provider(NetworkModule_ProvideDatabaseHelperFactory.create(networkModuleParam));
    this.authenticateManagerProvider = DoubleCheck.provider(AppModule_ProvideAuthenticateManagerFactory.create(appModuleParam));
    this.audioPlayerHelperProvider = DoubleCheck.provider(AppModule_ProvideAudioPlayerHelperFactory.create(appModuleParam));
    // Neither provider is wrapped, so repositories and view models built from them each get their
    // own TeaserRepository and AudioRepository.
    this.teaserRepositoryProvider = TeaserRepository_Factory.create(contentApiProvider, volatileResourcesProvider, databaseHelperProvider);
    this.audioRepositoryProvider = AudioRepository_Factory.create(databaseHelperProvider, volatileResourcesProvider, teaserRepositoryProvider);
    this.floatingAudioPlayerViewModelProvider = FloatingAudioPlayerViewModel_Factory.create(audioRepositoryProvider, audioPlayerHelperProvider);
    this.kioskRepositoryProvider = KioskRepository_Factory.create(contentApiProvider, databaseHelperProvider, teaserRepositoryProvider, appResourcesProvider);
    // Scoped although kioskRepositoryProvider is not: the module is called once, on the first get,
    // with the KioskRepository produced at that moment.
    this.audioPlayerManagerProvider = DoubleCheck.provider(AppModule_ProvideAudioPlayerManagerFactory.create(appModuleParam, authenticateManagerProvider, audioPlayerHelperProvider, kioskRepositoryProvider));
    this.kioskAudioViewModelProvider = KioskAudioViewModel_Factory.create(audioRepositoryProvider, audioPlayerManagerProvider, audioPlayerHelperProvider);
    this.dynamicActivityViewModelProvider = DynamicActivityViewModel_Factory.create(audioPlayerManagerProvider, audioPlayerHelperProvider);
    this.audioPlayerUIViewModelProvider = AudioPlayerUIViewModel_Factory.create(audioRepositoryProvider, audioPlayerHelperProvider);
  }

  public static AppComponent.Builder builder() {
    return new DaggerAppComponent.Builder();
  }

  /**
   * Builds an AudioRepository directly, with its own fresh TeaserRepository, instead of going
   * through audioRepositoryProvider; both paths are unscoped and give the same result.
   */
  private AudioRepository audioRepository() {
    return new AudioRepository(databaseHelperProvider.get(), volatileResourcesProvider.get(), teaserRepository());
  }

  /**
   * Maps each of the four view model classes to its provider. The raw Provider casts let providers
   * of specific view model types fit the map's BaseViewModel value type, so every entry's view
   * model must really be a BaseViewModel subtype. A new map is built on each call, but the
   * providers inside it are the shared fields.
   */
  private Map<Class<? extends ViewModel>, Provider<BaseViewModel<?>>> viewModelProviderMapOfClassOfAndProviderOf() {
    return MapBuilder.<Class<? extends ViewModel>, Provider<BaseViewModel<?>>>newMapBuilder(4).put(FloatingAudioPlayerViewModel.class, (Provider) floatingAudioPlayerViewModelProvider).put(KioskAudioViewModel.class, (Provider) kioskAudioViewModelProvider).put(DynamicActivityViewModel.class, (Provider) dynamicActivityViewModelProvider).put(AudioPlayerUIViewModel.class, (Provider) audioPlayerUIViewModelProvider).build();
  }

  /**
   * Each call creates a new TeaserRepository from the shared API, volatile resources and database
   * helper.
   */
  private TeaserRepository teaserRepository() {
    return new TeaserRepository(contentApiProvider.get(), volatileResourcesProvider.get(), databaseHelperProvider.get());
  }

  @Override
  public ViewModelFactory getViewModelFactory() {
    // Returns a new ViewModelFactory over a fresh map on each call; the view models themselves
    // come from unscoped providers, one per get.
    return new ViewModelFactory(viewModelProviderMapOfClassOfAndProviderOf());
  }

  @Override
  public KioskRepository getKioskRepository() {
    // Returns a new KioskRepository on every call, so the grid fragment, the buy fragment, the
    // download service and the receiver each get their own.
    return new KioskRepository(contentApiProvider.get(), databaseHelperProvider.get(), teaserRepository(), appResourcesProvider.get());
  }

  /**
   * Private so that the Builder is the only way in; it runs initialize before any inject or getter
   * can read the provider fields.
   */
  private DaggerAppComponent(AppModule appModuleParam, NetworkModule networkModuleParam,
      Application applicationParam) {
    initialize(appModuleParam, networkModuleParam, applicationParam);
  }

  /**
   * The kiosk activity receives two separately built repositories, and the AudioRepository holds
   * its own TeaserRepository, distinct from the one injected on the line above.
   */
  private KioskActivity injectKioskActivity(KioskActivity instance) {
    KioskActivity_MembersInjector.injectTeaserRepository(instance, teaserRepository());
    KioskActivity_MembersInjector.injectAudioRepository(instance, audioRepository());
    return instance;
  }

  private KioskContentFragment injectKioskContentFragment(KioskContentFragment instance) {
    // Sets the field declared in the shared base fragment, then this fragment's own teaser
    // repository; each call creates a new view model factory.
    BaseFragment_MembersInjector.injectViewModelFactory(instance, getViewModelFactory());
    KioskContentFragment_MembersInjector.injectTeaserRepository(instance, teaserRepository());
    return instance;
  }

  private LoginBuyActivity injectLoginBuyActivity(LoginBuyActivity instance) {
    // Uses the component-wide authentication manager.
    LoginBuyActivity_MembersInjector.injectAuthenticateManager(instance, authenticateManagerProvider.get());
    return instance;
  }

  private VersionActivity injectVersionActivity(VersionActivity instance) {
    // Uses the single AppResources instance held by the scoped provider.
    VersionActivity_MembersInjector.injectAppResources(instance, appResourcesProvider.get());
    return instance;
  }

  private KioskGridFragment injectKioskGridFragment(KioskGridFragment instance) {
    BaseFragment_MembersInjector.injectViewModelFactory(instance, getViewModelFactory());
    // This KioskRepository is distinct from the one held by any other injected object.
    KioskGridFragment_MembersInjector.injectKioskRepository(instance, getKioskRepository());
    return instance;
  }

  private KioskAudioFragment injectKioskAudioFragment(KioskAudioFragment instance) {
    // Only the view model factory field from the base fragment is set here.
    BaseFragment_MembersInjector.injectViewModelFactory(instance, getViewModelFactory());
    return instance;
  }

  private BuyFragment injectBuyFragment(BuyFragment instance) {
    BuyFragment_MembersInjector.injectKioskRepository(instance, getKioskRepository());
    return instance;
  }

  private AudioStreamingService injectAudioStreamingService(AudioStreamingService instance) {
    // The service and the bottom sheet below receive the same AudioPlayerHelper object because its
    // provider is wrapped in DoubleCheck.
    AudioStreamingService_MembersInjector.injectAudioPlayerHelper(instance, audioPlayerHelperProvider.get());
    return instance;
  }

  private DownloadJobService injectDownloadJobService(DownloadJobService instance) {
    // Gets a new KioskRepository together with the shared authentication manager; the receiver
    // below is wired the same way, with a repository of its own.
    DownloadJobService_MembersInjector.injectKioskRepository(instance, getKioskRepository());
    DownloadJobService_MembersInjector.injectAuthenticateManager(instance, authenticateManagerProvider.get());
    return instance;
  }

  private AutoDownloadReceiver injectAutoDownloadReceiver(AutoDownloadReceiver instance) {
    AutoDownloadReceiver_MembersInjector.injectKioskRepository(instance, getKioskRepository());
    AutoDownloadReceiver_MembersInjector.injectAuthenticateManager(instance, authenticateManagerProvider.get());
    return instance;
  }

  private AudioPlayerUIBottomSheet injectAudioPlayerUIBottomSheet(AudioPlayerUIBottomSheet instance) {
    AudioPlayerUIBottomSheet_MembersInjector.injectAudioPlayerHelper(instance, audioPlayerHelperProvider.get());
    return instance;
  }

  @Override
  public void inject(KioskActivity mainActivity) {
    injectKioskActivity(mainActivity);
  }

  @Override
  public void inject(KioskContentFragment kioskContentFragment) {
    injectKioskContentFragment(kioskContentFragment);
  }

  @Override
  public void inject(LoginBuyActivity loginBuyActivity) {
    injectLoginBuyActivity(loginBuyActivity);
  }

  @Override
  public void inject(VersionActivity versionActivity) {
    injectVersionActivity(versionActivity);
  }

  @Override
  public void inject(KioskGridFragment kioskGridFragment) {
    injectKioskGridFragment(kioskGridFragment);
  }

  @Override
  public void inject(KioskAudioFragment kioskAudioFragment) {
    injectKioskAudioFragment(kioskAudioFragment);
  }

  @Override
  public void inject(BuyFragment buyFragment) {
    injectBuyFragment(buyFragment);
  }

  @Override
  public void inject(AudioStreamingService audioStreamingService) {
    injectAudioStreamingService(audioStreamingService);
  }

  @Override
  public void inject(DownloadJobService downloadJobService) {
    injectDownloadJobService(downloadJobService);
  }

  @Override
  public void inject(AutoDownloadReceiver autoDownloadReceiver) {
    injectAutoDownloadReceiver(autoDownloadReceiver);
  }

  @Override
  public void inject(AudioPlayerUIBottomSheet audioPlayerUI) {
    injectAudioPlayerUIBottomSheet(audioPlayerUI);
  }

  /**
   * Nothing is injected for the splash activity, and the call leaves it unchanged.
   */
  @Override
  public void inject(SplashScreenActivity splashScreenActivity) {
  }

  @Override
  public AudioPlayerHelper getAudioPlayerHelper() {
    // Returns the one shared helper, so repeated calls give the same object.
    return audioPlayerHelperProvider.get();
  }

  @Override
  public AuthenticateManager getAuthenticateManager() {
    // Returns the one shared authentication manager on every call.
    return authenticateManagerProvider.get();
  }

  /**
   * Collects the Application before build; the modules need no configuration and are created
   * inside build.
   */
  private static final class Builder implements AppComponent.Builder {
    private Application application;

    @Override
    public DaggerAppComponent.Builder setApplication(Application application) {
      // A null application throws NullPointerException right away instead of failing later in
      // build.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponent build() {
      // Throws IllegalStateException if setApplication was never called, so every component has an
      // Application behind applicationProvider.
      Preconditions.checkBuilderRequirement(application, Application.class);
      // Each build creates new module instances, so two components never share scoped objects.
      return new DaggerAppComponent(new AppModule(), new NetworkModule(), application);
    }
  }
}
