package ru.taldelin.iacp.is.iacpaas.mas;

// запущенный экземпляр сервиса
public interface IService {
    void waitFinish();

    void pause();

    void free();
}
