package com.renvato.angu.domain.model

/** Kinds of audit-log entries; stored by [name]. */
enum class AuditAction {
    CREATE,
    UPDATE,
    STATUS_CHANGE,
}
