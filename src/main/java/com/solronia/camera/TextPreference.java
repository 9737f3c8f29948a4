package com.solronia.camera;

/** SKELETON */
public class TextPreference extends ListPreference {
}
