package com.midedor.shared.data.api
