package com.quadania.app.ui.screens

import com.quadania.app.data.model.DmProfile
import com.quadania.app.data.model.DmTarget
import com.quadania.app.data.repository.DachaRepository

// Профиль собеседника.
internal suspend fun fetchDmProfile(repository: DachaRepository, target: DmTarget): DmProfile? { return repository.dmProfile(target) }
