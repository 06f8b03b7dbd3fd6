package com.taobao.kmonitor.metric.lib;

import com.codahale.metrics.ExponentiallyDecayingReservoir;

/**
 * 指数衰减的采样，由metrics-core的ExponentiallyDecayingReservoir实现
 */
public class ExponentiallyDecayingSample extends ExponentiallyDecayingReservoir {
}
