package com.quadania.app
