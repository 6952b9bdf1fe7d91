package com.quadania.app.data.model

/**
 * Состояние одного правила.
 */
enum class RuleState {
    /**
     * Three states: UNSET stays distinct from an explicit ALLOWED or BANNED choice.
     */
    UNSET,
    ALLOWED,
    BANNED,
}
