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

import dagger.internal.b_2;
import dagger.internal.d_2;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import e.a.a_2;

import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  private a_2<OkHttpClient> okHttpClientProvider;

  private a_2<Application> applicationProvider;

  private a_2<VolatileResources> volatileResourcesProvider;

  private a_2<AppResources> appResourcesProvider;

  private a_2<AppPrefs> appPrefsProvider;

  private a_2<Retrofit.Builder> retrofitBuilderProvider;

  private a_2<ContentApi> contentApiProvider;

  private a_2<DatabaseHelper> databaseHelperProvider;

  private a_2<AuthenticateManager> authenticateManagerProvider;

  private a_2<AudioPlayerHelper> audioPlayerHelperProvider;

  private a_2<TeaserRepository> teaserRepositoryProvider;

  private a_2<AudioRepository> audioRepositoryProvider;

  private a_2<FloatingAudioPlayerViewModel> floatingAudioPlayerViewModelProvider;

  private a_2<KioskRepository> kioskRepositoryProvider;

  private a_2<AudioPlayerManager> audioPlayerManagerProvider;

  private a_2<KioskAudioViewModel> kioskAudioViewModelProvider;

  private a_2<DynamicActivityViewModel> dynamicActivityViewModelProvider;

  private a_2<AudioPlayerUIViewModel> audioPlayerUIViewModelProvider;

  private void initialize(final AppModule appModuleParam,
      final NetworkModule networkModuleParam, final Application applicationParam) {
    this.okHttpClientProvider = b_2.a(NetworkModule_ProvideOkHttpClientFactory.create(networkModuleParam));
    this.applicationProvider = d_2.a(applicationParam);
    this.volatileResourcesProvider = b_2.a(AppModule_ProvideVolatileResourcesFactory.create(appModuleParam, applicationProvider));
    this.appResourcesProvider = b_2.a(AppModule_ProvideAppResourcesFactory.create(appModuleParam, applicationProvider, volatileResourcesProvider));
    this.appPrefsProvider = b_2.a(AppModule_ProvideUserPrefFactory.create(appModuleParam));
    this.retrofitBuilderProvider = b_2.a(NetworkModule_ProvideRetrofitBaseFactory.create(networkModuleParam, okHttpClientProvider, appResourcesProvider, appPrefsProvider));
    this.contentApiProvider = b_2.a(NetworkModule_ProvideContentApiFactory.create(networkModuleParam, retrofitBuilderProvider, appResourcesProvider));
    this.databaseHelperProvider = b_2.a(NetworkModule_ProvideDatabaseHelperFactory.create(networkModuleParam));
    this.authenticateManagerProvider = b_2.a(AppModule_ProvideAuthenticateManagerFactory.create(appModuleParam));
    this.audioPlayerHelperProvider = b_2.a(AppModule_ProvideAudioPlayerHelperFactory.create(appModuleParam));
    this.teaserRepositoryProvider = TeaserRepository_Factory.create(contentApiProvider, volatileResourcesProvider, databaseHelperProvider);
    this.audioRepositoryProvider = AudioRepository_Factory.create(databaseHelperProvider, volatileResourcesProvider, teaserRepositoryProvider);
    this.floatingAudioPlayerViewModelProvider = FloatingAudioPlayerViewModel_Factory.create(audioRepositoryProvider, audioPlayerHelperProvider);
    this.kioskRepositoryProvider = KioskRepository_Factory.create(contentApiProvider, databaseHelperProvider, teaserRepositoryProvider, appResourcesProvider);
    this.audioPlayerManagerProvider = b_2.a(AppModule_ProvideAudioPlayerManagerFactory.create(appModuleParam, authenticateManagerProvider, audioPlayerHelperProvider, kioskRepositoryProvider));
    this.kioskAudioViewModelProvider = KioskAudioViewModel_Factory.create(audioRepositoryProvider, audioPlayerManagerProvider, audioPlayerHelperProvider);
    this.dynamicActivityViewModelProvider = DynamicActivityViewModel_Factory.create(audioPlayerManagerProvider, audioPlayerHelperProvider);
    this.audioPlayerUIViewModelProvider = AudioPlayerUIViewModel_Factory.create(audioRepositoryProvider, audioPlayerHelperProvider);
  }

  public static AppComponent.Builder builder() {
    return new DaggerAppComponent.Builder();
  }

  private AudioRepository audioRepository() {
    return new AudioRepository(databaseHelperProvider.get(), volatileResourcesProvider.get(), teaserRepository());
  }

  private Map<Class<? extends ViewModel>, a_2<BaseViewModel<?>>> viewModelProviderMapOfClassOfAndProviderOf() {
    return MapBuilder.<Class<? extends ViewModel>, a_2<BaseViewModel<?>>>newMapBuilder(4).put(FloatingAudioPlayerViewModel.class, (a_2) floatingAudioPlayerViewModelProvider).put(KioskAudioViewModel.class, (a_2) kioskAudioViewModelProvider).put(DynamicActivityViewModel.class, (a_2) dynamicActivityViewModelProvider).put(AudioPlayerUIViewModel.class, (a_2) audioPlayerUIViewModelProvider).build();
  }

  private TeaserRepository teaserRepository() {
    return new TeaserRepository(contentApiProvider.get(), volatileResourcesProvider.get(), databaseHelperProvider.get());
  }

  @Override
  public ViewModelFactory getViewModelFactory() {
    return new ViewModelFactory(viewModelProviderMapOfClassOfAndProviderOf());
  }

  @Override
  public KioskRepository getKioskRepository() {
    return new KioskRepository(contentApiProvider.get(), databaseHelperProvider.get(), teaserRepository(), appResourcesProvider.get());
  }

  private DaggerAppComponent(AppModule appModuleParam, NetworkModule networkModuleParam,
      Application applicationParam) {
    initialize(appModuleParam, networkModuleParam, applicationParam);
  }

  private KioskActivity injectKioskActivity(KioskActivity instance) {
    KioskActivity_MembersInjector.injectTeaserRepository(instance, teaserRepository());
    KioskActivity_MembersInjector.injectAudioRepository(instance, audioRepository());
    return instance;
  }

  private KioskContentFragment injectKioskContentFragment(KioskContentFragment instance) {
    BaseFragment_MembersInjector.injectViewModelFactory(instance, getViewModelFactory());
    KioskContentFragment_MembersInjector.injectTeaserRepository(instance, teaserRepository());
    return instance;
  }

  private LoginBuyActivity injectLoginBuyActivity(LoginBuyActivity instance) {
    LoginBuyActivity_MembersInjector.injectAuthenticateManager(instance, authenticateManagerProvider.get());
    return instance;
  }

  private VersionActivity injectVersionActivity(VersionActivity instance) {
    VersionActivity_MembersInjector.injectAppResources(instance, appResourcesProvider.get());
    return instance;
  }

  private KioskGridFragment injectKioskGridFragment(KioskGridFragment instance) {
    BaseFragment_MembersInjector.injectViewModelFactory(instance, getViewModelFactory());
    KioskGridFragment_MembersInjector.injectKioskRepository(instance, getKioskRepository());
    return instance;
  }

  private KioskAudioFragment injectKioskAudioFragment(KioskAudioFragment instance) {
    BaseFragment_MembersInjector.injectViewModelFactory(instance, getViewModelFactory());
    return instance;
  }

  private BuyFragment injectBuyFragment(BuyFragment instance) {
    BuyFragment_MembersInjector.injectKioskRepository(instance, getKioskRepository());
    return instance;
  }

  private AudioStreamingService injectAudioStreamingService(AudioStreamingService instance) {
    AudioStreamingService_MembersInjector.injectAudioPlayerHelper(instance, audioPlayerHelperProvider.get());
    return instance;
  }

  private DownloadJobService injectDownloadJobService(DownloadJobService instance) {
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

  @Override
  public void inject(SplashScreenActivity splashScreenActivity) {
  }

  @Override
  public AuthenticateManager getAuthenticateManager() {
    return authenticateManagerProvider.get();
  }

  private static final class Builder implements AppComponent.Builder {
    private Application application;

    @Override
    public DaggerAppComponent.Builder setApplication(Application application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(application, Application.class);
      return new DaggerAppComponent(new AppModule(), new NetworkModule(), application);
    }
  }
}
