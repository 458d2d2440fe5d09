package com.solteno.activity;

// placeholder so that its callers compile; the screen is written by its own issue
public class WaitingTargetsActivity extends ActivityConnected {
}
