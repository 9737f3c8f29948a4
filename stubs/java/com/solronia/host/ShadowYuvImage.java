package com.solronia.host;

/** SKELETON: stand-in for the host's YuvImage (see README). */
public class ShadowYuvImage {
}
