package com.example.pitbox
