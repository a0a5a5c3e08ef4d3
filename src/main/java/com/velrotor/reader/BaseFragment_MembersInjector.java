package com.velrotor.reader;

import com.velrotor.reader.core.di.factory.ViewModelFactory;

import d.b_2;

public final class BaseFragment_MembersInjector implements b_2<BaseFragment> {
    public static void injectViewModelFactory(BaseFragment instance, ViewModelFactory viewModelFactory) {
        instance.viewModelFactory = viewModelFactory;
    }
}
