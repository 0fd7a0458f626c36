package com.lorrolio.apps.igub2.viewmodels;

import androidx.lifecycle.ViewModel;

import com.lorrolio.apps.igub2.objects.Test;

/**
 * Holds the running test so it survives configuration changes of TestActivity.
 */
public class TestViewModel extends ViewModel {

    private Test test;

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }
}
