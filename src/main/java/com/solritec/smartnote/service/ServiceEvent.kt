package com.solritec.smartnote.service

/**
 * 服务内部事件
 */
sealed class ServiceEvent
