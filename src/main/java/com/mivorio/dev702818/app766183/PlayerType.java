package com.mivorio.dev702818.app766183;

/**
 * How podcasts are played; streaming is the only way.
 */
public enum PlayerType {
	STREAM
}
